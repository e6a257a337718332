/*
 * Replaces the shared groups state with each group list the flow emits.
 */
package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import pl.zalnemex.app.AppCore.groups
import pl.zalnemex.client.Group

object GroupsCollector : FlowCollector<List<Group>> {
    override suspend fun emit(value: List<Group>) { groups.value = value }
}
