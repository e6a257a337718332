package pl.zalnemex.crypto

import kotlinx.serialization.Serializable

// ── Stored (private) signed prekey material. ───

@Serializable
class SignedPrekey(val id: Int, val priv: ByteArray, val pub: ByteArray, val sig: ByteArray)
