package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under the "init" type name when serialized polymorphically as an E2ePayload.
 */
@Serializable
@SerialName("init")
class InitPayload(
    val ikSign: ByteArray,
    val ikDh: ByteArray,
    val ek: ByteArray,
    val spkId: Int,
    val opkId: Int?,
    val kemId: Int,
    val kemCt: ByteArray,
    val seq: Int,
    val ct: ByteArray,
    // optional; left out of the encoding while at their defaults
    val dhPub: ByteArray = ByteArray(0),
    val pn: Int = 0,
) : E2ePayload
