package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Frame telling a peer whether this client shares its online status with them.
@SerialName("presence-share")
@Serializable
data class PresenceShare(val share: Boolean) : ZalnemexFrame
