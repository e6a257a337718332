package pl.zalnemex.app

import java.util.concurrent.CancellationException

/** Joins an ongoing group call and starts it locally.
 * Failures are reported through the alert. */
internal suspend fun AppCore.joinOngoingGroupCallWork(o: OngoingGroupCall, groupId: String) {
    try {
        // Without a call manager there is nothing to join, so no alert is shown.
        val mgr = groupCallManager ?: return
        // A null result joins no call; nothing starts and no alert is shown.
        val gc = mgr.join(o.callUuid, groupId, scope)
        if (gc != null) beginGroupCall(gc)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing a join-failure
        // alert.
        throw e
    } catch (e: Exception) {
        // The message may be null and is passed on as it is.
        alert.value = str().callJoinFailed(e.message)
    }
}
