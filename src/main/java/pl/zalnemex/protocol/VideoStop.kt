package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Signalling message that stops video for the call identified by [callUuid]. */
@Serializable
@SerialName("video-stop")
class VideoStop(val callUuid: ByteArray) : ZalnemexMessage
