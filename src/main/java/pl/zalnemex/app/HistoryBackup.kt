/*
 * Encrypts and decrypts backup blobs with a key stretched from a passphrase. seal draws a fresh
 * random salt and IV, derives an AES-256 key through derive, and prefixes magic, salt and IV to
 * the GCM output; open slices those fields back out at the same fixed offsets. Changing any
 * constant makes earlier backups unreadable.
 */
package pl.zalnemex.app

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Passphrase-encrypted chat-history backups (PBKDF2 + AES-256-GCM).
 *
 * Envelope: `SZEPTHST1` ++ salt(16) ++ iv(12) ++ aesGcm(pbkdf2(passphrase, salt),
 * iv, plain).
 */
object HistoryBackup {
    private const val ITER = 210_000
    private const val SALT = 16
    private const val IV = 12
    private val MAGIC = "SZEPTHST1".toByteArray()

    fun seal(plain: ByteArray, passphrase: CharArray): ByteArray {
        val rng = SecureRandom()
        val salt = ByteArray(SALT).also(rng::nextBytes)
        val iv = ByteArray(IV).also(rng::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(derive(passphrase, salt), "AES"), GCMParameterSpec(128, iv))
        return MAGIC + salt + iv + cipher.doFinal(plain)
    }

    /** null = not a backup of ours, wrong passphrase, or tampered. */
    fun open(blob: ByteArray, passphrase: CharArray): ByteArray? {
        // The minimum is 9 magic bytes + 16 salt + 12 IV + 16 GCM tag = 53 bytes, enough for an
        // empty plaintext.
        if (blob.size < MAGIC.size + SALT + IV + 16) return null
        if (!blob.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
        var p = MAGIC.size
        val salt = blob.copyOfRange(p, p + SALT); p += SALT
        val iv = blob.copyOfRange(p, p + IV); p += IV
        val ct = blob.copyOfRange(p, blob.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(derive(passphrase, salt), "AES"), GCMParameterSpec(128, iv))
        // A failed tag check throws and becomes null, so a wrong passphrase and altered bytes look
        // alike.
        return runCatching { cipher.doFinal(ct) }.getOrNull()
    }

    private fun derive(passphrase: CharArray, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(passphrase, salt, ITER, 256)).encoded
}
