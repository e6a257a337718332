package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Załącznik wiadomości grupowej. */
@Serializable
@SerialName("group-attach")
class GroupAttachment(
    val groupId: String,
    val msgId: String,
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
