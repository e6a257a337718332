/*
 * Turns a PIN into a 32-byte key with PBKDF2-HMAC-SHA256 over a random 16-byte salt.
 */
package pl.zalnemex.crypto

import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Registration Lock PIN → key via PBKDF2. */
object RegLock {
    /**
     * Reproducing a key needs the same PIN, salt and this iteration count.
     */
    private const val ITER = 120_000
    const val SALT_LEN = 16

    fun newSalt(): ByteArray = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }

    fun derive(
        pin: String,
        salt: ByteArray,
    ): ByteArray =
        SecretKeyFactory
            .getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, ITER, 256))
            .encoded
}
