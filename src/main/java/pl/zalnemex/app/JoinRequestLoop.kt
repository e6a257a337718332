/*
 * Feeds the group manager's join requests into a JoinRequestCollector that shares the same
 * manager.
 */
package pl.zalnemex.app

import pl.zalnemex.client.GroupManager

class JoinRequestLoop(private val gm: GroupManager) {
    suspend fun run() {
        gm.joinRequests.collect(JoinRequestCollector(gm))
    }
}
