package pl.zalnemex.app

import pl.zalnemex.client.ActiveCall

/** Hangs up an active call whose peer is gone. */
public suspend fun onPeerLost(call: ActiveCall) {
    // With no call manager the call is left as is.
    callManager?.hangup(call)
}
