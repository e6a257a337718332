package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Bounce for message `id`; `reason` defaults to "offline". */
@SerialName("bounce")
@Serializable
data class Bounce(val id: String, val reason: String = "offline") : ZalnemexFrame
