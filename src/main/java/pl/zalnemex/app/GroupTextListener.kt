package pl.zalnemex.app

import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.ZalnemexClient

/** Collects incoming group texts from the group manager. */
class GroupTextListener(
    private val groupManager: GroupManager,
    private val client: ZalnemexClient,
) {
    /**
     * Suspends for as long as the flow keeps emitting; one collector instance handles every group
     * text.
     */
    suspend fun listen() {
        groupManager.incomingText.collect(GroupTextCollector(groupManager, client))
    }
}
