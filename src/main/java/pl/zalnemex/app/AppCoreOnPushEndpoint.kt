package pl.zalnemex.app

/** Registers a new push endpoint with the client; failures are ignored. */
internal suspend fun AppCore.registerPushEndpoint(endpoint: String) {
    // A null client means the endpoint is dropped, not queued.
    runCatching { client?.registerPush(endpoint) }
}
