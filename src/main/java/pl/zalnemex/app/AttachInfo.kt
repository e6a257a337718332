/*
 * Serializable attachment record; without a localPath, the bytes must be downloaded by blobId and
 * token and decrypted with key.
 */
package pl.zalnemex.app

import kotlinx.serialization.Serializable

@Serializable
data class AttachInfo(
    val mime: String, val name: String, val size: Long,
    val blobId: String, val token: String, val key: ByteArray,
    val thumb: ByteArray? = null,
    val durationMs: Int = 0,
    val localPath: String? = null,
) {
    /**
     * Classification uses only the MIME prefix, so "image/png" counts as an image.
     */
    val isImage get() = mime.startsWith("image/")
    val isAudio get() = mime.startsWith("audio/")
}
