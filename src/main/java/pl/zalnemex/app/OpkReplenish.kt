package pl.zalnemex.app

/** Top up our pool of one-time prekeys. */
suspend fun opkReplenish() {
    // Suspends until replenishment returns; any exception reaches the caller.
    AppCore.replenishOpks()
}
