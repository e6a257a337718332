package pl.zalnemex.protocol

import kotlinx.serialization.Serializable

// Wire form of a prekey bundle. Byte arrays use kotlinx.serialization's built-in
// ByteArraySerializer. The one-time prekey is optional and left out when absent.
@Serializable
class PrekeyBundle(
    val phone: String,

    val ikSign: ByteArray,
    val ikDh: ByteArray,

    val spkId: Int,
    val spkPub: ByteArray,
    val spkSig: ByteArray,

    val opkId: Int? = null,  // omitted (null) if no one-time prekey is included
    val opkPub: ByteArray? = null,

    val kemId: Int,
    val kemPub: ByteArray,
    val kemSig: ByteArray,
)
