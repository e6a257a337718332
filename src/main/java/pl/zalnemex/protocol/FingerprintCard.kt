/*
 * Serializable card pairing a phone number with ikSign bytes; version defaults to 1.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.Serializable

@Serializable
class FingerprintCard(
    val version: Int = 1,
    val phone: String,
    val ikSign: ByteArray,
)
