/*
 * Turns each rejected join into an alert from the localized joinRejected text with the rejection's
 * name, overwriting any current alert.
 */
package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import pl.zalnemex.app.AppCore.alert
import pl.zalnemex.app.AppCore.str
import pl.zalnemex.client.IncomingJoinRejected

object JoinRejectionCollector : FlowCollector<IncomingJoinRejected> {
    override suspend fun emit(value: IncomingJoinRejected) { alert.value = str().joinRejected(value.name) }
}
