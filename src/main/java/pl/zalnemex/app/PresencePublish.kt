package pl.zalnemex.app

/** Publish our presence right after the connection comes up. */
suspend fun presencePublish() {
    // Suspends until publishing returns; any exception reaches the caller.
    AppCore.publishPresenceOnConnect()
}
