/*
 * Converts protocol frames to and from CBOR bytes, with decoding skipping keys it does not
 * recognize.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.cbor.Cbor

object Wire {
    private val cbor = Cbor { ignoreUnknownKeys = true }

    /**
     * Uses the ZalnemexFrame serializer, not T's, so the frame's serial name is written for
     * decoding.
     */
    fun <T : ZalnemexFrame> encode(frame: T): ByteArray =
        cbor.encodeToByteArray(ZalnemexFrame.serializer(), frame)

    fun decode(bytes: ByteArray): ZalnemexFrame =
        cbor.decodeFromByteArray(ZalnemexFrame.serializer(), bytes)
}
