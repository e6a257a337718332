package pl.zalnemex.app

import pl.zalnemex.client.CallManager

/** Forwards remote call-ended notices to [AppCore.onCallEndedRemotely]. */
internal suspend fun collectCallEnded(manager: CallManager) {
    // Suspends until the call-ended flow completes or the caller is cancelled.
    manager.callEnded.collect(CallEndedCollector)
}
