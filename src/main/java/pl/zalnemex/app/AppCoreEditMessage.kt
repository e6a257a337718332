package pl.zalnemex.app

import kotlinx.coroutines.launch

// ─── Działania wysyłające z UI (edycja/forward/połączenia/załączniki) ─────────────────

/** Wysyła edycję własnej wiadomości tekstowej do peera; błędy są pomijane. */
internal fun AppCore.deliverEdit(peer: String, targetId: String, newText: String) {
    // The launch returns at once, and a missing client or a failed send is silently dropped.
    scope.launch { runCatching { client?.sendEdit(peer, targetId, newText) } }
}
