/*
 * Cancels the outgoing call via the call manager, then stops its ringing job.
 */
package pl.zalnemex.app

import kotlinx.coroutines.Job

internal suspend fun AppCore.cancelOutgoingCall(ringJob: Job?) {
  AppCore.callManager?.cancelOutgoing()
  ringJob?.cancel()
}
