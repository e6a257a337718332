package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Peer leaving a call. */
@Serializable
@SerialName("gcall-leave")
class GroupCallLeave(
  val callUuid: ByteArray,
) : ZalnemexMessage
