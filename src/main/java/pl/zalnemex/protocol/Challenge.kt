package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized with the type name "challenge" so it can be told apart among other ZalnemexFrame types.
 */
@Serializable
@SerialName("challenge")
class Challenge(val nonce: ByteArray) : ZalnemexFrame
