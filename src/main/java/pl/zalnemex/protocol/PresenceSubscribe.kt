/*
 * Serializable frame tagged "presence-sub" that carries a list of phone strings.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("presence-sub")
data class PresenceSubscribe(
    val phones: List<String>,
) : ZalnemexFrame
