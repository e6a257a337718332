package pl.zalnemex.app

/** Re-announces an active group call on connect, if there is a group call manager; failures are
 * ignored. */
suspend fun groupReannounce() {
    // A null manager skips the call; any exception is swallowed.
    runCatching { AppCore.groupCallManager?.reannounceActive() }
}
