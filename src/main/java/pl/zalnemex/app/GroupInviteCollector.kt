/*
 * Forwards each incoming group call invite from the flow to AppCore's onGroupInvite handler.
 */
package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import pl.zalnemex.app.AppCore.onGroupInvite
import pl.zalnemex.client.IncomingGroupCall

object GroupInviteCollector : FlowCollector<IncomingGroupCall> {
    override suspend fun emit(value: IncomingGroupCall) { onGroupInvite(value) }
}
