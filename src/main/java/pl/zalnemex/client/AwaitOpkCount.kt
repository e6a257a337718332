package pl.zalnemex.client

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the deferred one-time prekey count is completed.
 */
private suspend fun awaitOpkCount(deferred: CompletableDeferred<Int>): Int = deferred.await()
