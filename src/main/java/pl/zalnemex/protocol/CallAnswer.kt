package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callee's reply to a call, carrying the `xPub` and `kemCt` pair.
 */
@Serializable
@SerialName("call-answer")
class CallAnswer(
    val callUuid: ByteArray,
    val xPub: ByteArray,
    val kemCt: ByteArray,
    /**
     * True iff this answer accepts a video call; omitted from the
     * encoding when false.
     */
    val video: Boolean = false,
) : ZalnemexMessage
