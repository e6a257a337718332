package pl.zalnemex.app

import pl.zalnemex.client.ActiveCall

/** Hangs up an active call whose peer is gone. */
internal suspend fun AppCore.onPeerLostHangup(call: ActiveCall) {
    // With no call manager the call is left as is.
    callManager?.hangup(call)
}
