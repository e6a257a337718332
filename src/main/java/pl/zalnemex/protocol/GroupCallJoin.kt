package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Peer joining a call. */
@Serializable
@SerialName("gcall-join")
class GroupCallJoin(
  val callUuid: ByteArray,
  val senderId: Int,
) : ZalnemexMessage
