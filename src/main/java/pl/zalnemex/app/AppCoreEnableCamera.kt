/*
 * Launches a background request to start video; nothing happens while callManager is null.
 */
package pl.zalnemex.app

import kotlinx.coroutines.launch
import pl.zalnemex.client.ActiveCall

fun AppCore.enableCamera(call: ActiveCall) { scope.launch { callManager?.sendVideoStart(call) } }
