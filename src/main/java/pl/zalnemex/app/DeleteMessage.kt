package pl.zalnemex.app

/** Wysyła do rozmówcy żądanie usunięcia wiadomości. */
internal suspend fun AppCore.deliverDelete(peer: String, targetId: String) {
  // Errors and a missing client are silently ignored; no retry happens.
  runCatching { AppCore.client?.sendDelete(peer, targetId) }
}
