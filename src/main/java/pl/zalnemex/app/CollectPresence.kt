/*
 * Routes the client's presence flow into PresenceHandler, suspending while it collects.
 */
package pl.zalnemex.app

import pl.zalnemex.client.ZalnemexClient

internal suspend fun collectPresence(client: ZalnemexClient) {
    client.presence.collect(PresenceHandler)
}
