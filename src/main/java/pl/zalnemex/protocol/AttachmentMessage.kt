/*
 * Declares the serializable "attach" message, describing a file by mime type, name, size, blob id,
 * token, key bytes and send time.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because thumb, durationMs, replyToId and ttlSeconds have defaults, decoded input may omit them.
 */
@Serializable
@SerialName("attach")
class AttachmentMessage(
    val id: String,          // attachment id (separate from blob ids)
    val mime: String,
    val name: String,
    val size: Long,
    val blobId: String,
    val token: String,
    val key: ByteArray,
    val sentAt: Long,
    val thumb: ByteArray? = null,
    val durationMs: Int = 0,
    val replyToId: String? = null,
    val ttlSeconds: Int = 0,
) : ZalnemexMessage
