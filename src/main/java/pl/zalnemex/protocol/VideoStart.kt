package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Signalling message that starts video for the call identified by the raw 16-byte [callUuid]. */
@Serializable
@SerialName("video-start")
class VideoStart(val callUuid: ByteArray) : ZalnemexMessage
