/*
 * Gathers a phone, a secret, key material with signatures, OpkUpload entries and an optional lock
 * proof into one serializable value.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.Serializable

/**
 * No SerialName is given here, so kotlinx.serialization uses the fully qualified class name as its
 * serial name.
 */
@Serializable
class ConfirmRequest(
    val phone: String,
    val secret: String,
    val ikSign: ByteArray,
    val ikDh: ByteArray,
    val spkId: Int,
    val spkPub: ByteArray,
    val spkSig: ByteArray,
    val kemId: Int,
    val kemPub: ByteArray,
    val kemSig: ByteArray,
    val opks: List<OpkUpload>,
    /** Registration lock proof; null when none is sent. */
    val regLockProof: ByteArray? = null,
)
