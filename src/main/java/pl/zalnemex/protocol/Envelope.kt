package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized as "env"; [payload] is an [E2ePayload] encoded by [PayloadWire]. [ephemeral] and [wake]
 * tell the server whether to store it for an offline recipient and whether to wake them.
 */
@Serializable
@SerialName("env")
class Envelope(
    val id: String,
    val from: String,
    val to: String,
    val ts: Long,
    val payload: ByteArray,
    val ephemeral: Boolean = false,
    val wake: Boolean = true,
) : ZalnemexFrame
