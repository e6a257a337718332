package pl.zalnemex.client

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the deferred registered set is completed or fails.
 */
private suspend fun awaitRegistered(deferred: CompletableDeferred<Set<String>>): Set<String> {
    return deferred.await()
}
