package pl.zalnemex.app

import kotlinx.coroutines.delay

/** Clears the typing indicator after 6 s without a new typing signal. */
internal suspend fun clearTypingPeerLater() {
    // Cancelling the job during this delay keeps the indicator; only a full 6 s without a signal
    // clears it.
    delay(6_000)
    AppCore.typingPeer.value = null
}
