package pl.zalnemex.app

import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.ZalnemexClient

/** Collects incoming group attachments from the group manager. */
class GroupAttachmentListener(
    private val groupManager: GroupManager,
    private val client: ZalnemexClient,
) {
    /**
     * Suspends while the attachment flow is active; cancel the calling coroutine to stop
     * listening.
     */
    suspend fun listen() {
        groupManager.incomingAttachment.collect(GroupAttachmentCollector(groupManager, client))
    }
}
