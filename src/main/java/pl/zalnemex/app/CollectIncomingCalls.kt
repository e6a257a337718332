/*
 * Routes every incoming-call update from the manager into IncomingCallCollector, suspending while
 * collecting.
 */
package pl.zalnemex.app

import pl.zalnemex.client.CallManager

internal suspend fun collectIncomingCalls(manager: CallManager) {
    manager.incomingCalls.collect(IncomingCallCollector)
}
