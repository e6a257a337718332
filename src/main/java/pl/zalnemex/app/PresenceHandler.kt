/*
 * Stores incoming presence in AppCore.presence keyed by phone, so a newer entry replaces the old
 * one.
 */
package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import pl.zalnemex.client.IncomingPresence

object PresenceHandler : FlowCollector<IncomingPresence> {

    override suspend fun emit(p: IncomingPresence) {
        AppCore.presence.update { it + (p.phone to p) }
    }
}
