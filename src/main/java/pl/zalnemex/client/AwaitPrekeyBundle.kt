package pl.zalnemex.client

import kotlinx.coroutines.CompletableDeferred
import pl.zalnemex.protocol.PrekeyBundle

/**
 * Suspends until the deferred prekey bundle is completed or fails.
 */
private suspend fun awaitPrekeyBundle(deferred: CompletableDeferred<PrekeyBundle>): PrekeyBundle =
    deferred.await()
