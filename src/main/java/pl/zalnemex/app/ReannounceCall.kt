package pl.zalnemex.app

/** Re-announces an active DM call on connect, if there is a call manager; failures are ignored. */
suspend fun reannounceCall() {
    // A null manager skips the call; any exception is swallowed.
    runCatching { AppCore.callManager?.reannounceActive() }
}
