package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Chain message payload.
 *
 * [ct] is raw ciphertext bytes; any text encoding is left to the transport.
 *
 * [dhPub] and [pn] are optional. [pn] is omitted from serialization when it is `0` and
 * defaults are not encoded; [dhPub] is always written.
 *
 * @property seq per-chain message sequence number.
 * @property ct ciphertext (raw bytes).
 * @property dhPub the sender's new DH public key after a ratchet step; empty when absent.
 * @property pn previous sending chain's message count; `0` when absent.
 */
@SerialName("msg")
@Serializable
class ChainPayload(
    val seq: Int,
    val ct: ByteArray,
    val dhPub: ByteArray = ByteArray(0),
    val pn: Int = 0,
) : E2ePayload
