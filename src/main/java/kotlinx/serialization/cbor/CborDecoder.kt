package kotlinx.serialization.cbor

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encoding.Decoder

/**
 * A [Decoder] for the [Cbor] format that exposes the [Cbor] instance it decodes with.
 */
@ExperimentalSerializationApi
public interface CborDecoder : Decoder {
    /**
     * Lets custom serializers read the configuration of the Cbor instance doing the decoding.
     */
    public val cbor: Cbor
}
