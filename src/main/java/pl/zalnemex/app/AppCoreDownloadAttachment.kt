package pl.zalnemex.app

import kotlinx.coroutines.flow.update
import pl.zalnemex.crypto.BlobCrypto

/**
 * Pobiera i odszyfrowuje załącznik; przy sukcesie wypełnia mu [AttachInfo.localPath],
 * przy błędzie pokazuje alert. Na koniec zawsze zdejmuje go z listy pobieranych.
 */
internal suspend fun AppCore.downloadAttachmentWork(att: AttachInfo, convId: String, id: String, isGroup: Boolean) {
    try {
        // A null client and a null download both end up here as an exception, so the catch shows
        // the same alert for either case.
        val blob = (client?.downloadBlob(att.blobId, att.token)
            ?: throw IllegalStateException("brak połączenia/pliku"))
        val plain = BlobCrypto.decrypt(att.key, blob)
            ?: throw IllegalStateException("zły klucz")
        val path = cacheAttachment(att.name, plain)
        updateAttachment(convId, id, isGroup) { it.copy(localPath = path) }
    } catch (_: Exception) {
        alert.value = str().downloadFailed
    } finally {
        // This runs on success and on failure alike, so an id is never left marked as downloading.
        downloading.update { it - id }
    }
}
