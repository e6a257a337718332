package pl.zalnemex.protocol

/**
 * The call's binary voice/video wire format.
 *
 * Layout — "SZ"(2) [VERSION](1) [TYPE](1) [callUuid](16) [seq](4) [blob]
 *
 * This is a hand-rolled big-endian encoder/decoder.
 */
object VoiceWire {

    /**
     * Part of the wire format; changing it breaks compatibility with existing peers.
     */
    const val VERSION: Int = 1
    /**
     * Type codes are wire values and must stay distinct and stable.
     */
    const val TYPE_MEDIA = 1
    const val TYPE_BIND = 2
    const val TYPE_KEEPALIVE = 3
    const val TYPE_GROUP_MEDIA = 4
    const val TYPE_VIDEO = 5
    const val TYPE_GROUP_VIDEO = 6

    // Video packet flags byte (flags): bit0 = keyframe, bit1 = config, bits2-3 = rotation in
    // 90° steps.
    const val VIDEO_FLAG_KEYFRAME: Int = 0x01
    /**
     * Bits 4-7 of the flags byte are unused here; decode keeps the whole byte.
     */
    const val VIDEO_FLAG_CONFIG: Int = 0x02
    const val VIDEO_ROTATION_SHIFT: Int = 2
    const val VIDEO_ROTATION_MASK: Int = 0x0C

    /**
     * HEADER_LEN and every decode offset depend on this; the header is 24 bytes.
     */
    const val UUID_LEN = 16

    /** Packs the video flags byte: keyframe/config bits + rotation in 90° steps (0-270). */
    fun videoFlags(keyframe: Boolean, config: Boolean, rotationDeg: Int): Int =
        (if (keyframe) VIDEO_FLAG_KEYFRAME else 0) or
            (if (config) VIDEO_FLAG_CONFIG else 0) or
            (((rotationDeg / 90) and 3) shl VIDEO_ROTATION_SHIFT)

    /**
     * Inverse of videoFlags: 0x0C gives 3 * 90 = 270. In videoFlags, angles are truncated to 90°
     * steps and wrap mod 4, so 45 packs as 0, 360 as 0 and -90 as 270.
     */
    fun videoRotation(flags: Int): Int = ((flags and VIDEO_ROTATION_MASK) ushr VIDEO_ROTATION_SHIFT) * 90

    // Video subheader: frameId(4) fragCount(2) fragIdx(2) flags(1) + blob.
    const val VIDEO_SUBHEADER_LEN = 9
    // Group-video subheader: senderId(4) + the video subheader, 13 in total. Followed by blob.
    const val GROUP_VIDEO_SUBHEADER_LEN = 13

    /** Fixed header length: 2+1+1+16+4. */
    const val HEADER_LEN = 2 + 1 + 1 + UUID_LEN + 4

    /** Encodes a media packet (`TYPE_MEDIA` + the blob). */
    fun encodeMedia(callUuid: ByteArray, seq: Int, blob: ByteArray): ByteArray =
        header(TYPE_MEDIA, callUuid, seq) + blob

    /** Encodes a group media frame: header + senderId.i32 + blob. */
    fun encodeGroupMedia(callUuid: ByteArray, seq: Int, senderId: Int, blob: ByteArray): ByteArray =
        header(TYPE_GROUP_MEDIA, callUuid, seq) + int32(senderId) + blob

    /** Encodes a video fragment: `TYPE_VIDEO` + frameId(i32)+fragCount(i16)+fragIdx(i16)+flags(u8) + payload. */
    fun encodeVideo(
        callUuid: ByteArray,
        seq: Int,
        frameId: Int,
        fragCount: Int,
        fragIdx: Int,
        flags: Int,
        blob: ByteArray,
    ): ByteArray =
        header(TYPE_VIDEO, callUuid, seq) + int32(frameId) + int16(fragCount) + int16(fragIdx) +
            byteArrayOf(flags.toByte()) + blob

    /**
     * A group video fragment: header + senderId(i32) +
     * [frameId i32, fragCount i16, fragIdx i16, flags u8] + blob.
     */
    fun encodeGroupVideo(
        callUuid: ByteArray,
        seq: Int,
        senderId: Int,
        frameId: Int,
        fragCount: Int,
        fragIdx: Int,
        flags: Int,
        blob: ByteArray,
    ): ByteArray =
        header(TYPE_GROUP_VIDEO, callUuid, seq) + int32(senderId) + int32(frameId) +
            int16(fragCount) + int16(fragIdx) + byteArrayOf(flags.toByte()) + blob

    /**
     * The Bind packet. Body carries the phone number as UTF-8.
     */
    fun encodeBind(callUuid: ByteArray, phone: String): ByteArray =
        header(TYPE_BIND, callUuid, 0) + phone.encodeToByteArray()

    /** Encodes the empty Keepalive packet (header only). */
    fun encodeKeepalive(callUuid: ByteArray): ByteArray =
        header(TYPE_KEEPALIVE, callUuid, 0)

    /** A decoded packet. [callUuid] is the in-band call id. */
    sealed interface Packet {
        val callUuid: ByteArray
    }

    /** A media frame: header counter [seq] and the payload [blob]. */
    class Media(override val callUuid: ByteArray, val seq: Int, val blob: ByteArray) : Packet

    /** The bind packet — carries the phone number as UTF-8. */
    class Bind(override val callUuid: ByteArray, val phone: String) : Packet

    /** The empty keepalive packet. */
    class Keepalive(override val callUuid: ByteArray) : Packet

    /** A group media frame from [senderId]; [seq] is the header counter and [blob] the payload. */
    class GroupMedia(override val callUuid: ByteArray, val seq: Int, val senderId: Int, val blob: ByteArray) : Packet

    /** A video fragment: packet [seq], its [frameId], [fragCount] fragments, this fragment's [fragIdx], [flags], and the fragment payload [blob]. */
    class Video(
        override val callUuid: ByteArray, val seq: Int, val frameId: Int,
        val fragCount: Int, val fragIdx: Int, val flags: Int, val blob: ByteArray,
    ) : Packet {
        val keyframe: Boolean get() = (flags and VIDEO_FLAG_KEYFRAME) != 0
        val config: Boolean get() = (flags and VIDEO_FLAG_CONFIG) != 0
        val rotation: Int get() = videoRotation(flags)
    }

    /** A group video fragment: the writer [senderId] + the video fragment fields. */
    class GroupVideo(
        override val callUuid: ByteArray, val seq: Int, val senderId: Int, val frameId: Int,
        val fragCount: Int, val fragIdx: Int, val flags: Int, val blob: ByteArray,
    ) : Packet {
        val keyframe: Boolean get() = (flags and VIDEO_FLAG_KEYFRAME) != 0
        val config: Boolean get() = (flags and VIDEO_FLAG_CONFIG) != 0
        val rotation: Int get() = videoRotation(flags)
    }

    /** Decodes one wire packet (pure; no crypto, no transport). `null` for an undecodable/truncated packet. */
    fun decode(bytes: ByteArray, length: Int = bytes.size): Packet? {
        // Packets with at least the 24-byte header are decoded, so a media or bind body may be
        // empty. Only the first length bytes of bytes are read, so a reused receive buffer can be
        // passed whole; length must not exceed bytes.size.
        if (length < HEADER_LEN) return null
        if (bytes[0] != 'S'.code.toByte() || bytes[1] != 'Z'.code.toByte()) return null
        // Any version byte other than VERSION yields null, so peers with different versions drop
        // each other's packets.
        if (bytes[2].toInt() != VERSION) return null
        // copyOfRange gives a fresh array, so a decoded packet stays valid after the caller reuses
        // the buffer.
        val callUuid = bytes.copyOfRange(4, 4 + UUID_LEN)
        val seq = readInt32(bytes, 4 + UUID_LEN)
        // Unknown type bytes fall through to null rather than throwing.
        return when (bytes[3].toInt()) {
            TYPE_MEDIA -> Media(callUuid, seq, bytes.copyOfRange(HEADER_LEN, length))
            // decodeToString replaces malformed UTF-8 instead of throwing.
            TYPE_BIND -> Bind(callUuid, bytes.copyOfRange(HEADER_LEN, length).decodeToString())
            // Any bytes after the header are ignored.
            TYPE_KEEPALIVE -> Keepalive(callUuid)
            TYPE_GROUP_MEDIA -> {
                // The 4-byte senderId must be present; the payload after it may be empty.
                if (length < HEADER_LEN + 4) return null
                GroupMedia(callUuid, seq, readInt32(bytes, HEADER_LEN), bytes.copyOfRange(HEADER_LEN + 4, length))
            }
            TYPE_VIDEO -> {
                if (length < HEADER_LEN + VIDEO_SUBHEADER_LEN) return null
                Video(
                    callUuid, seq, readInt32(bytes, HEADER_LEN), readInt16(bytes, HEADER_LEN + 4),
                    readInt16(bytes, HEADER_LEN + 6), bytes[HEADER_LEN + 8].toInt() and 0xFF,
                    bytes.copyOfRange(HEADER_LEN + VIDEO_SUBHEADER_LEN, length),
                )
            }
            TYPE_GROUP_VIDEO -> {
                if (length < HEADER_LEN + GROUP_VIDEO_SUBHEADER_LEN) return null
                GroupVideo(
                    callUuid, seq, readInt32(bytes, HEADER_LEN), readInt32(bytes, HEADER_LEN + 4),
                    readInt16(bytes, HEADER_LEN + 8), readInt16(bytes, HEADER_LEN + 10),
                    bytes[HEADER_LEN + 12].toInt() and 0xFF,
                    bytes.copyOfRange(HEADER_LEN + GROUP_VIDEO_SUBHEADER_LEN, length),
                )
            }
            else -> null
        }
    }

    private fun header(type: Int, callUuid: ByteArray, seq: Int): ByteArray {
        // Every encoder throws IllegalArgumentException unless callUuid is exactly 16 bytes.
        require(callUuid.size == UUID_LEN)
        val out = ByteArray(HEADER_LEN)
        out[0] = 'S'.code.toByte()
        out[1] = 'Z'.code.toByte()
        out[2] = VERSION.toByte()
        out[3] = type.toByte()
        callUuid.copyInto(out, 4)
        // seq is written big-endian, e.g. 0x01020304 becomes 01 02 03 04; readInt32 reverses this.
        out[4 + UUID_LEN] = (seq ushr 24).toByte()
        out[4 + UUID_LEN + 1] = (seq ushr 16).toByte()
        out[4 + UUID_LEN + 2] = (seq ushr 8).toByte()
        out[4 + UUID_LEN + 3] = seq.toByte()
        return out
    }

    private fun int32(v: Int): ByteArray =
        byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    /**
     * Only the low 16 bits are written, e.g. 70000 is sent as 4464; decoded values fall within
     * 0..65535.
     */
    private fun int16(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())

    /**
     * Each byte is masked with 0xFF to stop sign extension, so 0xFF reads as 255, not -1.
     */
    private fun readInt32(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 24) or ((b[off + 1].toInt() and 0xFF) shl 16) or
            ((b[off + 2].toInt() and 0xFF) shl 8) or (b[off + 3].toInt() and 0xFF)

    private fun readInt16(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)
}

/** Voice AEAD aad: 4-byte big-endian seq. */
fun seqAad(seq: Int): ByteArray = byteArrayOf(
    (seq ushr 24).toByte(), (seq ushr 16).toByte(), (seq ushr 8).toByte(), seq.toByte(),
)

/** Video fragment header aad: 'V' tag, seq, frame id, fragment geometry and flags, big-endian. */
fun videoAad(seq: Int, frameId: Int, fragCount: Int, fragIdx: Int, flags: Int): ByteArray = byteArrayOf(
    'V'.code.toByte(),
    (seq ushr 24).toByte(), (seq ushr 16).toByte(), (seq ushr 8).toByte(), seq.toByte(),
    (frameId ushr 24).toByte(), (frameId ushr 16).toByte(), (frameId ushr 8).toByte(), frameId.toByte(),
    (fragCount ushr 8).toByte(), fragCount.toByte(), (fragIdx ushr 8).toByte(), fragIdx.toByte(),
    flags.toByte(),
)

/**
 * Group video header aad: 'g' tag, sender id + 32-bit seq (big-endian) +
 * frame id + fragment geometry + flags.
 */
fun groupVideoAad(seq: Int, senderId: Int, frameId: Int, fragCount: Int, fragIdx: Int, flags: Int): ByteArray = byteArrayOf(
    'g'.code.toByte(),
    (senderId ushr 24).toByte(), (senderId ushr 16).toByte(), (senderId ushr 8).toByte(), senderId.toByte(),
    (seq ushr 24).toByte(), (seq ushr 16).toByte(), (seq ushr 8).toByte(), seq.toByte(),
    (frameId ushr 24).toByte(), (frameId ushr 16).toByte(), (frameId ushr 8).toByte(), frameId.toByte(),
    (fragCount ushr 8).toByte(), fragCount.toByte(), (fragIdx ushr 8).toByte(), fragIdx.toByte(),
    flags.toByte(),
)

/**
 * Lowercase hex, two digits per byte, no separator; an empty array gives an empty string.
 */
fun ByteArray.toHex(): String = joinToString("") {
    // Masking undoes sign extension, so byte -1 gives "ff" rather than a negative index: 0xFF
    // splits into high nibble 15 and low nibble 15.
    val v = it.toInt() and 0xFF
    "0123456789abcdef"[v ushr 4].toString() + "0123456789abcdef"[v and 0xF]
}
