/*
 * Every five seconds, until the given scope is cancelled, drops ongoing group calls last seen
 * longer than ONGOING_CALL_TTL_MS ago.
 */
package pl.zalnemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import pl.zalnemex.app.AppCore.ONGOING_CALL_TTL_MS
import pl.zalnemex.app.AppCore.ongoingGroupCalls

class OngoingCallsCleanup {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(5000)
            val now = System.currentTimeMillis()
            val fresh = ongoingGroupCalls.value.filter { now - it.value.lastSeen <= ONGOING_CALL_TTL_MS }
            // Filtering can only remove entries, so a size change means something expired;
            // otherwise the state is not rewritten.
            if (fresh.size != ongoingGroupCalls.value.size) {
                ongoingGroupCalls.value = fresh
            }
        }
    }
}
