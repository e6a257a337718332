package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.IncomingGroupAttachment
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.protocol.DeliveryReceipt

/**
 * Named collector for incoming group attachments.
 * Appends a message carrying the attachment to the group conversation, notifies while
 * the app is in the background and the group is not muted, and sends a delivery receipt.
 */
class GroupAttachmentCollector(
    private val groupManager: GroupManager,
    private val client: ZalnemexClient,
) : FlowCollector<IncomingGroupAttachment> {
    override suspend fun emit(a: IncomingGroupAttachment) {
        val group = groupManager.snapshot(a.groupId)
        val att = AttachInfo(a.mime, a.name, a.size, a.blobId, a.token, a.key, a.thumb, a.durationMs)
        // Attachment messages carry no mention check, so a muted group never notifies for them.
        AppCore.appendGroupMessage(
            a.groupId,
            ChatMsg(fromMe = false, text = "${AppCore.short_(a.from)}: ${AppCore.attachLabel(att)}",
                at = a.sentAt, id = a.msgId, replyToId = a.replyToId,
                ttlSeconds = a.ttlSeconds, attachment = att),
        )
        // Unlike group texts, muting here is absolute.
        if (!AppCore.appInForeground && !AppCore.muted.value.contains(a.groupId)) {
            AppCore.messageNotifications.tryEmit(
                AppCore.MsgNotif(a.groupId, group?.name ?: AppCore.str().groupDefaultName,
                    "${AppCore.short_(a.from)}: ${AppCore.attachLabel(att)}", true))
        }
        // An empty message id gets no receipt.
        if (a.msgId.isNotEmpty())
            // Fire-and-forget on the app scope; errors are dropped so one failed receipt cannot
            // stop collection.
            AppCore.scope.launch { try { client.sendSignal(a.from, DeliveryReceipt(listOf(a.msgId), System.currentTimeMillis())) } catch (_: Throwable) {} }
    }
}
