package pl.zalnemex.crypto

import kotlinx.serialization.Serializable

/** A KEM prekey together with its signature. */
@Serializable
class KemPrekey(
    val id: Int,
    val priv: ByteArray,
    val pub: ByteArray,
    val sig: ByteArray,
)
