/*
 * Serializable frame tagged "presence-state" that carries only a busy flag.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("presence-state")
data class PresenceState(
    val busy: Boolean,
) : ZalnemexFrame
