/*
 * Feeds the group manager's groups flow into GroupsCollector, suspending while collecting.
 */
package pl.zalnemex.app

import pl.zalnemex.client.GroupManager

class GroupsLoop(private val gm: GroupManager) {
    suspend fun run() {
        gm.groups.collect(GroupsCollector)
    }
}
