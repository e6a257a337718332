package pl.zalnemex.app

/** Retry the durable outbox: flush pending sends. */
suspend fun outboxFlush() {
    // Suspends until the outbox flush returns; any exception reaches the caller.
    AppCore.flushOutbox()
}
