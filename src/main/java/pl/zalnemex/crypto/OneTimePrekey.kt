package pl.zalnemex.crypto

import kotlinx.serialization.Serializable

/** A one-time prekey (recipient's private half held until first use). */
@Serializable
class OneTimePrekey(val id: Int, val priv: ByteArray, val pub: ByteArray)
