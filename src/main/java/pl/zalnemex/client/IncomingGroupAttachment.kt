package pl.zalnemex.client

/** A received group attachment. */
class IncomingGroupAttachment(
    val groupId: String,
    val from: String,          // routing sender id
    val msgId: String,
    val mime: String,
    val name: String,
    val size: Long,
    val blobId: String,
    val token: String,
    val key: ByteArray,
    val sentAt: Long,
    val thumb: ByteArray?,
    val durationMs: Int,
    val replyToId: String?,
    val ttlSeconds: Int,
)
