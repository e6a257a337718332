package pl.zalnemex.crypto

import com.google.crypto.tink.subtle.AesGcmJce
import java.security.SecureRandom

/**
 * Sealed-blob AEAD (AES-GCM with empty associated data). Blob format: nonce || ct+tag.
 */
object BlobCrypto {
    const val KEY_LEN = 32

    /**
     * 32 bytes selects AES-256 for AesGcmJce.
     */
    fun newKey(): ByteArray = ByteArray(KEY_LEN).also { SecureRandom().nextBytes(it) }

    /** Seal [plaintext] under [key] (AES-GCM, nonce prepended). */
    fun encrypt(key: ByteArray, plaintext: ByteArray): ByteArray =
        AesGcmJce(key).encrypt(plaintext, EMPTY_AD)

    /** Open a sealed blob, or null if it fails (wrong key / tampered / corrupt). Never throws. */
    fun decrypt(key: ByteArray, ciphertext: ByteArray): ByteArray? =
        try {
            // Any exception, including a too-short blob or bad key length, is mapped to null.
            AesGcmJce(key).decrypt(ciphertext, EMPTY_AD)
        } catch (_: Exception) {
            null
        }

    private val EMPTY_AD = ByteArray(0)
}
