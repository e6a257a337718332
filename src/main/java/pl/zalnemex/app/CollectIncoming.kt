package pl.zalnemex.app

import pl.zalnemex.client.ZalnemexClient

/** Collects the client's incoming texts; the flow never completes. */
suspend fun collectIncoming(client: ZalnemexClient) {
    // Suspends for as long as the caller's coroutine lives, since incoming never completes.
    client.incoming.collect(TextCollector(client))
}
