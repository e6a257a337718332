package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import pl.zalnemex.client.IncomingTyping

/** Collector of typing signals: shows the typing peer and schedules the indicator's reset. */
internal object TypingCollector : FlowCollector<IncomingTyping> {
    override suspend fun emit(value: IncomingTyping) {
        val signal = value
        // A stop from a peer other than the one shown changes nothing, so that peer's reset stays due.
        if (!signal.typing && AppCore.typingPeer.value != signal.from) return
        // Any other signal cancels the pending reset, so each typing signal restarts the 6 s window.
        AppCore.typingClearJob?.cancel()
        if (signal.typing) {
            AppCore.typingPeer.value = signal.from
            AppCore.typingClearJob = AppCore.scope.launch { clearTypingPeerLater() }
        } else if (AppCore.typingPeer.value == signal.from) {
            AppCore.typingPeer.value = null
        }
    }
}
