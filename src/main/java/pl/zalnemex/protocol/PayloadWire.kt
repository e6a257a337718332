/*
 * Converts payloads and messages to and from CBOR bytes through one shared codec; bytes decode
 * correctly only with the method that matches the encoder used.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.cbor.Cbor

/** Encodes/decodes [E2ePayload] and [ZalnemexMessage] with kotlinx CBOR. */
object PayloadWire {
    /**
     * Unknown map keys are skipped when decoding, so bytes that carry extra fields still parse.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private val cbor = Cbor { ignoreUnknownKeys = true }

    fun encode(payload: E2ePayload): ByteArray =
        cbor.encodeToByteArray(E2ePayload.serializer(), payload)

    fun decode(bytes: ByteArray): E2ePayload =
        cbor.decodeFromByteArray(E2ePayload.serializer(), bytes)

    fun encodeMessage(message: ZalnemexMessage): ByteArray =
        cbor.encodeToByteArray(ZalnemexMessage.serializer(), message)

    fun decodeMessage(bytes: ByteArray): ZalnemexMessage =
        cbor.decodeFromByteArray(ZalnemexMessage.serializer(), bytes)
}
