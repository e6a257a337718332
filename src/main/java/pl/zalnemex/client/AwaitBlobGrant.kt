package pl.zalnemex.client

import kotlinx.coroutines.CompletableDeferred
import pl.zalnemex.protocol.BlobGrant

/**
 * Suspends until the deferred blob grant is completed or fails.
 */
private suspend fun awaitBlobGrant(deferred: CompletableDeferred<BlobGrant>): BlobGrant = deferred.await()
