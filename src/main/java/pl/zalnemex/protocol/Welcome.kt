package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded through the ZalnemexFrame serializer, where the "welcome" serial name identifies this frame
 * type.
 */
@Serializable
@SerialName("welcome")
data class Welcome(val version: Int, val server: String, val queued: Int) : ZalnemexFrame
