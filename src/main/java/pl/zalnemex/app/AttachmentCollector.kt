package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import pl.zalnemex.client.IncomingAttachment
import pl.zalnemex.client.ZalnemexClient

/**
 * Collector of incoming attachments: stores each one as a chat message,
 * notifies about it and acknowledges its delivery.
 */
internal class AttachmentCollector(
    private val client: ZalnemexClient,
) : FlowCollector<IncomingAttachment> {

    override suspend fun emit(value: IncomingAttachment) {
        val attachment = value
        // The key change is handled before the message is stored, so the peer is already
        // unverified when the chat shows it.
        if (attachment.keyChanged) {
            AppCore.unverify(attachment.from)
            AppCore.alert.value = AppCore.str().keyChangedShort(attachment.from)
        }
        // Unknown senders become contacts first, so every stored message belongs to a known
        // contact.
        if (attachment.from !in AppCore.contacts.value) AppCore.addContact(attachment.from)
        val attach = AttachInfo(
            attachment.mime, attachment.name, attachment.size, attachment.blobId,
            attachment.token, attachment.key, attachment.thumb, attachment.durationMs,
        )
        AppCore.appendMessage(
            attachment.from,
            ChatMsg(
                fromMe = false,
                text = AppCore.attachLabel(attach),
                at = attachment.sentAt,
                id = attachment.id,
                replyToId = attachment.replyToId,
                ttlSeconds = attachment.ttlSeconds,
                attachment = attach,
            ),
        )
        // Received attachment: a notification only while the app is in the background and the peer is not muted.
        if (!AppCore.appInForeground && attachment.from !in AppCore.muted.value) {
            // tryEmit never suspends; if the flow cannot take the value, the notification is
            // dropped.
            AppCore.messageNotifications.tryEmit(
                AppCore.MsgNotif(
                    convId = attachment.from,
                    title = AppCore.contactName(attachment.from) ?: attachment.from,
                    preview = AppCore.attachLabel(attach),
                    group = false,
                ),
            )
        }
        // Receipt for the attachment: its sender knows the file has arrived.
        if (attachment.id.isNotEmpty()) {
            // Launched in the app scope so a slow or failing receipt never delays collecting the
            // next attachment; messages without an id get no receipt.
            AppCore.scope.launch { sendAttachmentReceipt(client, attachment) }
        }
    }
}
