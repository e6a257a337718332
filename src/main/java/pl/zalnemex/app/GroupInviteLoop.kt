/*
 * Feeds the group call manager's incoming calls into GroupInviteCollector, suspending while
 * collecting.
 */
package pl.zalnemex.app

import pl.zalnemex.client.GroupCallManager

class GroupInviteLoop(private val gc: GroupCallManager) {
    suspend fun run() {
        gc.incomingCalls.collect(GroupInviteCollector)
    }
}
