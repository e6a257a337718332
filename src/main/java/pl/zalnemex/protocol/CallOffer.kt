package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Call offer.
 *
 * @property callUuid call identifier chosen by the caller.
 * @property xPub the caller's current public key.
 * @property kemPub the caller's current KEM public key.
 * @property video true when the call includes a video track (default: audio-only).
 */
@Serializable
@SerialName("call-offer")
class CallOffer(
    val callUuid: ByteArray,
    val xPub: ByteArray,
    val kemPub: ByteArray,
    val video: Boolean = false,
) : ZalnemexMessage
