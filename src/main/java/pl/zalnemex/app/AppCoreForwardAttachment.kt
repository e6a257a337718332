package pl.zalnemex.app

/**
 * Przekazuje załącznik dalej: odczytuje lub pobiera jego bajty i wysyła je peerowi
 * z tymi samymi metadanymi; gdy bajtów brak, pokazuje alert.
 */
internal suspend fun AppCore.forwardAttachmentWork(att: AttachInfo, peer: String) {
    val bytes = readOrDownloadAttachment(att)
    // A null here means the bytes could neither be read nor downloaded, so nothing is sent.
    if (bytes == null) {
        alert.value = str().forwardPrepFailed
        return
    }
    // Mime, name, thumb and duration are reused unchanged from the original attachment.
    sendAttachment(peer, bytes, att.mime, att.name, att.thumb, att.durationMs)
}
