package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being a data class, equality on signature compares array references, not contents.
 */
@Serializable
@SerialName("hello")
data class Hello(
    val version: Int = PROTOCOL_VERSION,
    val phone: String,
    val signature: ByteArray? = null,
    /** Kod wersji klienta; 0, gdy nie został podany. */
    val appVersion: Int = 0,
) : ZalnemexFrame
