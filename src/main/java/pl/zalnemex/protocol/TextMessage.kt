package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "txt" tag identifies this message on the wire; fields with defaults may be missing from
 * input and still decode.
 */
@Serializable
@SerialName("txt")
data class TextMessage(
    val text: String,
    val sentAt: Long,
    /** Per-message id; empty when not set. */
    val id: String = "",
    /** Id of the message this replies to, if any. */
    val replyToId: String? = null,
    /** Time to live in seconds; 0 when not set. */
    val ttlSeconds: Int = 0,
) : ZalnemexMessage
