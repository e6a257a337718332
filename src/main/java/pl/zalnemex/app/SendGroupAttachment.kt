package pl.zalnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Upload an encrypted attachment and distribute it (with a thumbnail and duration) to a group; marks the message failed on error. */
internal suspend fun AppCore.sendGroupAttachmentWork(
    key: ByteArray, bytes: ByteArray, groupId: String, mime: String, name: String,
    thumb: ByteArray?, durationMs: Int, id: String, ttl: Int,
): Unit = withContext(Dispatchers.IO) {
    try {
        // Upload must finish first; its blob id and token are what the group message and the stored
        // attachment carry.
        val (blobId, token) = AppCore.uploadEncrypted(key, bytes)
        // Throws if the group manager is null; the catch below then marks the message failed.
        AppCore.groupManager!!.sendAttachment(groupId, mime, name, bytes.size.toLong(), blobId, token,
            key, thumb ?: ByteArray(0), durationMs, id, null, ttl)
        AppCore.updateAttachment(groupId, id, true) { it.copy(blobId = blobId, token = token) }
        // Cleared only after upload and send both succeed.
        AppCore.updateChatMsg(groupId, id, true) { it.copy(pending = false, failed = false) }
    } catch (e: Throwable) { AppCore.updateChatMsg(groupId, id, true) { it.copy(pending = false, failed = true) } }
}
