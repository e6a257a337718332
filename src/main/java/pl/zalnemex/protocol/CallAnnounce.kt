package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Announces a call identified by its `callUuid`. */
@Serializable
@SerialName("call-announce")
class CallAnnounce(val callUuid: ByteArray) : ZalnemexFrame
