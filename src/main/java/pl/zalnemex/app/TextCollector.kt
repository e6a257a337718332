package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import pl.zalnemex.client.IncomingText
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.protocol.DeliveryReceipt

/**
 * Named Flow collector for incoming direct text messages.
 * Handles key-change warnings, adds unknown senders as contacts, appends the message,
 * notifies while in the background for unmuted senders, and sends a delivery receipt.
 */
class TextCollector(private val client: ZalnemexClient) : FlowCollector<IncomingText> {
    override suspend fun emit(t: IncomingText) {
        // A changed key clears verification before the message is shown, so the warning and
        // unverified state appear together.
        if (t.keyChanged) {
            AppCore.unverify(t.from)
            AppCore.alert.value = AppCore.str().keyChangedWarn(t.from)
        }
        // Unknown senders become contacts before the append, so the conversation has a contact.
        if (t.from !in AppCore.contacts.value) AppCore.addContact(t.from)
        AppCore.appendMessage(
            t.from,
            ChatMsg(false, t.text, t.sentAt, id = t.id,
                replyToId = t.replyToId, ttlSeconds = t.ttlSeconds),
        )
        if (!AppCore.appInForeground && t.from !in AppCore.muted.value)
            AppCore.messageNotifications.tryEmit(AppCore.MsgNotif(t.from, AppCore.contactName(t.from) ?: t.from, t.text, false))
        // Receipt only for messages with a non-empty id; sending runs detached and any failure is
        // ignored.
        if (t.id.isNotEmpty())
            AppCore.scope.launch {
                try { client.sendSignal(t.from, DeliveryReceipt(listOf(t.id), System.currentTimeMillis())) } catch (_: Throwable) {}
            }
    }
}
