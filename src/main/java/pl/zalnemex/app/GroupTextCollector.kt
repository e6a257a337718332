package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.IncomingGroupText
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.protocol.DeliveryReceipt

/**
 * Named collector for incoming group text messages.
 * Appends the message to the group's conversation, notifies while the app is in the
 * background (unless the group is muted and the user is not mentioned),
 * and sends a delivery receipt.
 */
class GroupTextCollector(
    private val groupManager: GroupManager,
    private val client: ZalnemexClient,
) : FlowCollector<IncomingGroupText> {
    override suspend fun emit(text: IncomingGroupText) {
        // Snapshot is read before appending; a null result only falls back to the default group
        // name in the notification.
        val group = groupManager.snapshot(text.groupId)
        AppCore.appendGroupMessage(
            text.groupId,
            ChatMsg(false, "${AppCore.short_(text.from)}: ${text.text}",
                text.sentAt, text.msgId, replyToId = text.replyToId,
                ttlSeconds = text.ttlSeconds),
        )
        if (!AppCore.appInForeground) {
            val mentioned = AppCore.mentionsMe(text.text)
            // A mention overrides the mute, so muted groups still notify when the user is
            // mentioned.
            if (!AppCore.muted.value.contains(text.groupId) || mentioned) {
                val badge = if (mentioned) "🔔 " else ""
                AppCore.messageNotifications.tryEmit(
                    AppCore.MsgNotif(text.groupId, group?.name ?: AppCore.str().groupDefaultName,
                        "$badge${AppCore.short_(text.from)}: ${text.text}", true))
            }
        }
        // An empty message id gets no receipt, since there would be nothing to acknowledge.
        if (text.msgId.isNotEmpty())
            // Sent on the app scope so collection is not held up by the network; any failure is
            // swallowed and the receipt is simply not sent.
            AppCore.scope.launch { try { client.sendSignal(text.from, DeliveryReceipt(listOf(text.msgId), System.currentTimeMillis())) } catch (_: Throwable) {} }
    }
}
