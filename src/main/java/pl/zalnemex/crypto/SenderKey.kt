package pl.zalnemex.crypto

import com.google.crypto.tink.subtle.AesGcmJce
import java.security.SecureRandom

/**
 * Per-call symmetric 'sender key' used to AES-256-GCM call frames. Stateless (random
 * nonce per frame), so any holder of the key can decrypt any other's frames. The call
 * UUID is bound in as associated data.
 */
class SenderKey private constructor(private val aead: AesGcmJce, val raw: ByteArray, private val ad: ByteArray) {
    /** [nonce ‖ ciphertext+tag], or null on failure. */
    fun encrypt(
        frame: ByteArray,
        aad: ByteArray = ByteArray(0),
    ): ByteArray? =
        try {
            // The call UUID goes in front of any caller AAD, so a frame only decrypts under the
            // same call UUID and the same aad.
            aead.encrypt(frame, ad + aad)
        } catch (e: Exception) {
            // Any encryption error comes back as null rather than a thrown exception, so callers
            // must check the result.
            null
        }

    /** Plaintext, or null if the blob doesn't authenticate. */
    fun decrypt(
        blob: ByteArray,
        aad: ByteArray = ByteArray(0),
    ): ByteArray? =
        try {
            // A wrong key, call UUID or aad, or a tampered blob, all return null and cannot be
            // told apart.
            aead.decrypt(blob, ad + aad)
        } catch (e: Exception) {
            null
        }

    companion object {
        const val KEY_LEN = 32

        fun generate(callUuid: ByteArray): SenderKey {
            val k = ByteArray(KEY_LEN).also { SecureRandom().nextBytes(it) }
            return of(k, callUuid)
        }

        fun of(
            raw: ByteArray,
            callUuid: ByteArray,
        ): SenderKey {
            // Only 32-byte keys are accepted, which fixes this to AES-256.
            require(raw.size == KEY_LEN) { "sender key must be $KEY_LEN bytes" }
            return SenderKey(AesGcmJce(raw), raw, callUuid)
        }
    }
}
