/*
 * Rejects a join request via groupManager, ignoring a null manager and swallowing failures.
 */
package pl.zalnemex.app

import pl.zalnemex.client.IncomingJoinRequest

internal suspend fun AppCore.rejectJoinRequestWork(request: IncomingJoinRequest) {
    runCatching { AppCore.groupManager?.rejectJoin(request.from, request.groupId, request.name) }
}
