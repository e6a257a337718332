/*
 * Feeds the group manager's join rejections into JoinRejectionCollector, suspending while
 * collecting.
 */
package pl.zalnemex.app

import pl.zalnemex.client.GroupManager

class JoinRejectionLoop(private val gm: GroupManager) {
    suspend fun run() {
        gm.joinRejections.collect(JoinRejectionCollector)
    }
}
