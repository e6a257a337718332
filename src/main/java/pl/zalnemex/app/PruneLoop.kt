package pl.zalnemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/** Maintenance loop while the scope is active: when pruneExpired() reports true, wait 15 s and check
 * again; otherwise wait up to 10 minutes for a pruneWake signal. */
suspend fun CoroutineScope.pruneLoop() {
    // Cancellation is seen here, and inside delay; a timed-out wait just starts another
    // pass.
    while (isActive) {
        if (AppCore.pruneExpired()) {
            // Backs off 15 seconds before rechecking while pruneExpired() keeps reporting true.
            kotlinx.coroutines.delay(15_000)
            continue
        }
        // Returns null on timeout without throwing, so the loop keeps running.
        withTimeoutOrNull(10 * 60_000L) { awaitPruneWake() }
    }
}
