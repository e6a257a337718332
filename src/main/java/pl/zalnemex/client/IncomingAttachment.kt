package pl.zalnemex.client

/** A received attachment. */
class IncomingAttachment(
    val from: String,
    val id: String,
    val mime: String,
    val name: String,
    val size: Long,
    val blobId: String,
    val token: String,
    val key: ByteArray,
    val sentAt: Long,
    /** The sender's inline thumbnail bytes, or null. */
    val thumb: ByteArray?,
    val durationMs: Int,
    val replyToId: String?,
    val ttlSeconds: Int,
    val keyChanged: Boolean,
)
