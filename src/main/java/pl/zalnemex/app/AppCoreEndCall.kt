/*
 * Hangs up the call in a background coroutine; nothing happens while callManager is null.
 */
package pl.zalnemex.app

import kotlinx.coroutines.launch
import pl.zalnemex.client.ActiveCall

fun AppCore.endCall(call: ActiveCall) {
    scope.launch { callManager?.hangup(call) }
}
