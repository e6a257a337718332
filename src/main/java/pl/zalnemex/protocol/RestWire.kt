package pl.zalnemex.protocol

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

/** CBOR codec for the REST API; unknown keys are ignored on decode. */
object RestWire {
    val cbor: Cbor = Cbor { ignoreUnknownKeys = true }

    /**
     * Stays public because these public inline functions read it at each call site.
     */
    inline fun <reified T> encode(value: T): ByteArray = cbor.encodeToByteArray(value)
    inline fun <reified T> decode(bytes: ByteArray): T = cbor.decodeFromByteArray(bytes)
}
