/*
 * Converts FingerprintCard to and from CBOR bytes through one shared Cbor instance.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.cbor.Cbor

object FingerprintCardWire {

    /**
     * Decoding skips keys that the card does not declare.
     */
    private val cbor = Cbor { ignoreUnknownKeys = true }

    fun encode(card: FingerprintCard): ByteArray =
        cbor.encodeToByteArray(FingerprintCard.serializer(), card)

    fun decode(bytes: ByteArray): FingerprintCard =
        cbor.decodeFromByteArray(FingerprintCard.serializer(), bytes)
}
