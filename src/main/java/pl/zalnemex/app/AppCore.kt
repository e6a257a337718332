package pl.zalnemex.app

import java.io.File

/** Lock for key store access. */
internal val keysLock = Any()

/** Atomic same-dir rename; truncating write only as a fallback if the rename fails. */
internal fun atomicWrite(file: File, bytes: ByteArray) {
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeBytes(bytes)
    // If the rename fails, the plain write can leave a truncated file on a crash.
    if (!tmp.renameTo(file)) {
        file.writeBytes(bytes); tmp.delete()
    }
}

internal fun secureWrite(file: File, plain: ByteArray) = atomicWrite(file, SecureStore.encrypt(plain))

/** Decrypts a secure-stored file if it looks encrypted, else returns its raw bytes; null if the file is missing. */
internal fun secureReadRaw(file: File): ByteArray? {
    val b = file.takeIf { it.exists() }?.readBytes() ?: return null
    // Falls back to the stored bytes when decryption returns null, so unencrypted files still
    // read.
    return if (SecureStore.looksEncrypted(b)) SecureStore.decrypt(b) ?: b else b
}
