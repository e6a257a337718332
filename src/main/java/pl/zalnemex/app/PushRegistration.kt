package pl.zalnemex.app

import pl.zalnemex.client.ZalnemexClient

/** Registers the known push endpoint with the server; does nothing without one, and failures are
 * ignored. */
suspend fun pushRegistration(client: ZalnemexClient) {
    // With no known endpoint, nothing is sent and the function returns.
    val endpoint = AppCore.pushEndpoint ?: return
    // A failed registration is swallowed, so the caller never sees it.
    runCatching { client.registerPush(endpoint) }
}
