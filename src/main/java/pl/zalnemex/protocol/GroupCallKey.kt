package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Call key sent by a peer. */
@Serializable
@SerialName("gcall-key")
class GroupCallKey(
  val callUuid: ByteArray,
  val senderId: Int,
  val key: ByteArray,
) : ZalnemexMessage
