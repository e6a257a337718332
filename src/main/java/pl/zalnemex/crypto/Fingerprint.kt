package pl.zalnemex.crypto

import pl.zalnemex.protocol.FingerprintCard
import pl.zalnemex.protocol.ScanVerdict
import java.security.MessageDigest

/**
 * Safety number + same-network QR-scan tamper check, based on iterated SHA-512 via
 * `java.security.MessageDigest`.
 */
object Fingerprint {
    private const val VERSION = 0            // Version bound into the initial hash input.
    private const val ITERATIONS = 5200      // Total SHA-512 invocations, including the initial digest.

    // Fingerprint

    /** Local fingerprint for one identity: 30 digits, six 5-digit chunks. */
    fun localFingerprint(phone: String, ikSign: ByteArray): String {
        // Initial hash over version, key and phone; each further round digests previous output, then key.
        val versionBytes = shortBE(VERSION)
        val md = MessageDigest.getInstance("SHA-512")
        // The 2-byte big-endian version prefixes the first digest only; later rounds mix in just
        // the previous hash and the key.
        var currentHash = md.digest(versionBytes + ikSign + phone.toByteArray(Charsets.UTF_8))
        // One digest is already done above, so ITERATIONS - 1 more rounds make ITERATIONS in
        // total.
        repeat(ITERATIONS - 1) {
            md.reset()
            md.update(currentHash)
            md.update(ikSign)
            currentHash = md.digest()
        }
        val sb = StringBuilder(30)
        // Six 5-byte chunks read hash bytes 0 to 29, well within the 64-byte SHA-512 output.
        for (i in 0 until 6) sb.append(chunk(currentHash, i * 5))
        return sb.toString()
    }

    // Safety number

    /** Symmetric safety number for a pair: lex-smaller-first composition → 12 five-digit chunks. */
    fun safetyNumber(phoneA: String, ikA: ByteArray, phoneB: String, ikB: ByteArray): String {
        val a = localFingerprint(phoneA, ikA)
        val b = localFingerprint(phoneB, ikB)
        // Deterministic pairing: lexicographically smaller fingerprint first.
        val combined = if (a <= b) a + b else b + a
        // 60 digits split into twelve 5-digit groups.
        return combined.chunked(5).joinToString(" ")
    }

    // Same-network tamper check

    /** Verdict for a same-network QR scan. */
    fun verifyScan(scanned: FingerprintCard, expectedPhone: String, expectedIkSign: ByteArray?): ScanVerdict = when {
        // Wrong recipient. Case-sensitive equality.
        scanned.phone != expectedPhone -> ScanVerdict.WRONG_PERSON
        // Key mismatch (or no expected key): scanned QR's IK-sign disagrees.
        expectedIkSign == null || !scanned.ikSign.contentEquals(expectedIkSign) -> ScanVerdict.MISMATCH
        else -> ScanVerdict.MATCH
    }

    private fun shortBE(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())

    /**
     * Extract 5 bytes at [off] as big-endian unsigned, reduce mod 100_000, zero-padded to 5 digits.
     */
    private fun chunk(hash: ByteArray, off: Int): String {
        // 5 bytes to unsigned 40-bit
        var v = 0L
        for (i in 0 until 5) {
            v = (v shl 8) or (hash[off + i].toLong() and 0xFF)
        }
        // A 40-bit value mod 100,000 fits in 5 digits; padStart keeps leading zeros, e.g. 7
        // becomes "00007".
        return (v % 100_000L).toString().padStart(5, '0')
    }
}
