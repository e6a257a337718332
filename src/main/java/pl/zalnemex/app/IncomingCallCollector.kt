package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import pl.zalnemex.client.IncomingCall

/**
 * Mirrors each incoming-call emission, including null, into app state.
 */
object IncomingCallCollector : FlowCollector<IncomingCall?> {
    override suspend fun emit(value: IncomingCall?) {
        AppCore.incomingCall.value = value
        // A null value clears the ring without touching speaker or mic; rings during a call keep
        // current settings.
        if (value != null && AppCore.activeCall.value == null && AppCore.activeGroupCall.value == null) {
            // A new incoming ring outside any other call starts with speaker and mic at their defaults.
            AppCore.speakerOn.value = false
            AppCore.micMuted.value = false
        }
    }
}
