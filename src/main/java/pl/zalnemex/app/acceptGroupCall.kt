/*
 * Joins an incoming group call and starts it when the join returns a call; errors other than
 * cancellation become an alert.
 */
package pl.zalnemex.app

import java.util.concurrent.CancellationException

import pl.zalnemex.client.IncomingGroupCall

/** Przyłączenie się do przychodzącego połączenia grupowego. */
internal suspend fun AppCore.acceptGroupCallWork(call: IncomingGroupCall) {
    try {
        // Without a group call manager nothing happens.
        val gm = groupCallManager ?: return
        val active = gm.join(call.callUuid, call.groupId, scope)
        if (active != null) beginGroupCall(active)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        alert.value = str().callJoinFailed(e.message)
    }
    }
