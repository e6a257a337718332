/*
 * Singleton collector handing each video signal straight to AppCore.onVideoSignal, in arrival
 * order.
 */
package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import pl.zalnemex.client.VideoSignal

object VideoSignalCollector : FlowCollector<VideoSignal> {
    override suspend fun emit(value: VideoSignal) {
        AppCore.onVideoSignal(value)
    }
}
