package pl.zalnemex.app

import pl.zalnemex.client.CallManager

/** Forwards video signals from the call manager to [AppCore.onVideoSignal]. */
internal suspend fun collectVideoSignals(manager: CallManager) {
    // Suspends until the video-signal flow completes or the caller is cancelled.
    manager.videoSignals.collect(VideoSignalCollector)
}
