/*
 * Encrypts a phone number together with raw key bytes under a passphrase, and reverses that.
 * export draws a random salt and IV, derives a 256-bit AES key from the passphrase with
 * PBKDF2-HMAC-SHA256, and puts the phone bytes in front of the keys with a length prefix. It then
 * encrypts that frame with AES-GCM and prepends the magic, salt and IV. import reads the same
 * layout back and returns null for short input, a wrong magic, a failed GCM tag check or a
 * truncated frame.
 */
package pl.zalnemex.app

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/*
 * Szyfrowana kopia tożsamości (numer + klucze). Eksport chroni hasło
 * (PBKDF2-SHA256 → AES-256-GCM). Format: magic | salt(16) | iv(12) | ciphertext+tag(GCM).
 */
object IdentityBackup {
    /**
     * The iteration count is not stored in the blob, so changing it makes every earlier backup
     * undecryptable.
     */
    private const val ITER = 210_000
    private const val SALT = 16
    private const val IV = 12
    private val MAGIC = "SZEPTBAK1".toByteArray()

    fun export(phone: String, keys: ByteArray, passphrase: CharArray): ByteArray {
        val rnd = SecureRandom()
        val salt = ByteArray(SALT).also(rnd::nextBytes)
        val iv = ByteArray(IV).also(rnd::nextBytes)
        val key = derive(passphrase, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val ct = cipher.doFinal(frame(phone, keys))
        return MAGIC + salt + iv + ct
    }

    /** null gdy złe hasło / uszkodzony plik. */
    fun `import`(blob: ByteArray, passphrase: CharArray): Pair<String, ByteArray>? {
        // The shortest acceptable blob is the magic plus 16 salt bytes, 12 IV bytes and the
        // 16-byte (128-bit) GCM tag, which is an empty ciphertext.
        if (blob.size < MAGIC.size + SALT + IV + 16) return null
        if (!blob.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
        var p = MAGIC.size
        val salt = blob.copyOfRange(p, p + SALT); p += SALT
        val iv = blob.copyOfRange(p, p + IV); p += IV
        val ct = blob.copyOfRange(p, blob.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(derive(passphrase, salt), "AES"), GCMParameterSpec(128, iv))
        // A wrong passphrase or altered bytes make the GCM tag check throw in doFinal, and
        // runCatching turns that into null.
        val plain = runCatching { cipher.doFinal(ct) }.getOrNull() ?: return null
        return unframe(plain)
    }

    private fun derive(pass: CharArray, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pass, salt, ITER, 256)).encoded

    private fun frame(phone: String, keys: ByteArray): ByteArray {
        val pb = phone.toByteArray()
        // Two-byte big-endian length of the UTF-8 phone bytes: a 12-byte number gives the prefix
        // 0x00, 0x0C, then the phone, then the keys.
        return byteArrayOf((pb.size ushr 8).toByte(), pb.size.toByte()) + pb + keys
    }

    private fun unframe(data: ByteArray): Pair<String, ByteArray>? {
        if (data.size < 2) return null
        // Masking with 0xFF undoes sign extension, so 0x00, 0x0C gives l = 12, the phone spans
        // indices 2 to 13 and the keys are the rest.
        val l = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        if (data.size < 2 + l) return null
        return data.copyOfRange(2, 2 + l).decodeToString() to data.copyOfRange(2 + l, data.size)
    }
}
