/*
 * Serializable frame tagged "presence" that pairs a phone with a state string; lastSeen decodes as
 * 0 when the input omits it.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("presence")
data class PresenceUpdate(
    val phone: String,
    val state: String,
    val lastSeen: Long = 0,
) : ZalnemexFrame
