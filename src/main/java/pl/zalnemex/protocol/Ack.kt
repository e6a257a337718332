/*
 * Declares a serializable frame tagged "ack" whose only payload is a string id.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ack")
data class Ack(
    val id: String,
) : ZalnemexFrame
