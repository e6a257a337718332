/*
 * Uploads the file bytes with uploadEncrypted and sends an attachment message that carries the
 * returned blob id and token. On success it stores them on the attachment and clears pending; any
 * failure marks the message failed.
 */
package pl.zalnemex.app

import pl.zalnemex.protocol.AttachmentMessage

internal suspend fun AppCore.sendAttachmentWork(
    key: ByteArray,
    fileBytes: ByteArray,
    peer: String,
    id: String,
    mime: String,
    name: String,
    thumb: ByteArray?,
    durationMs: Int,
    ttl: Int
) {
    kotlin.runCatching {
        val (blobId, token) = AppCore.uploadEncrypted(key, fileBytes)
        // A null client makes this throw, and runCatching turns that into a failed message.
        AppCore.client!!.sendAttachment(
            peer, AttachmentMessage(
                id, mime, name, fileBytes.size.toLong(), blobId, token, key,
                System.currentTimeMillis(), thumb, durationMs, null, ttl
            )
        )
        // The stored attachment takes the blob id and token only after the send succeeded.
        AppCore.updateAttachment(peer, id, false) { it.copy(blobId = blobId, token = token) }
        AppCore.updateChatMsg(peer, id, false) { it.copy(pending = false, failed = false) }
    }.onFailure { AppCore.updateChatMsg(peer, id, false) { it.copy(pending = false, failed = true) } }
}
