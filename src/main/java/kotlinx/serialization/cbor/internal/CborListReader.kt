package kotlinx.serialization.cbor.internal

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder

@OptIn(ExperimentalUnsignedTypes::class)
internal class CborListReader(cbor: Cbor, decoder: CborParser) : CborReader(cbor, decoder) {

    override fun skipBeginToken(objectTags: ULongArray?) {
        // The reader's own tags come first, followed by the object's tags
        val actualTags = tags?.let { ownTags ->
            objectTags?.let { ulongArrayOf(*ownTags, *it) } ?: ownTags
        } ?: objectTags
        size = parser.startArray(actualTags)
    }

    private var ind = 0
    override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
        // Open-ended arrays stop when the parser reports the end; counted arrays stop after size
        // elements.
        if ((!finiteMode && parser.isEnd()) ||
            (finiteMode && ind >= size)
        )
            return CompositeDecoder.DECODE_DONE
        // Set for each index, so only the elements marked as byte strings read a byte array as
        // one.
        decodeByteArrayAsByteString = descriptor.isByteString(ind)
        return ind++
    }

}
