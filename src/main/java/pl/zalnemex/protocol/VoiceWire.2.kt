package pl.zalnemex.protocol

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
