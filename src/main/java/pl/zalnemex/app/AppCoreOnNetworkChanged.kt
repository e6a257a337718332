package pl.zalnemex.app

import pl.zalnemex.client.ZalnemexClient

/** The network changed. Drop the current connection so it gets re-established
 * on the current network, then signal `wakeFlow`. */
internal suspend fun AppCore.onNetworkChanged(client: ZalnemexClient) {
    // Disconnect failures are ignored so the wake signal is still emitted.
    runCatching { client.disconnect() }
    // tryEmit never suspends, and its result is not checked.
    wakeFlow.tryEmit(Unit)
}
