/*
 * Reports to the client whether any direct or group call is active.
 */
package pl.zalnemex.app

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun syncCallPresence() {
    // Only changes are sent, and any exception from the client is swallowed.
    AppCore.activeCall.combine(AppCore.activeGroupCall) { direct, group -> direct != null || group != null }
        .distinctUntilChanged()
        .collect { inCall -> runCatching { AppCore.client?.setPresenceState(inCall) } }
}
