/*
 * Leaves the group call in a background coroutine; nothing happens while groupCallManager is null.
 */
package pl.zalnemex.app

import kotlinx.coroutines.launch
import pl.zalnemex.client.ActiveGroupCall

fun AppCore.endGroupCall(call: ActiveGroupCall) {
    scope.launch { groupCallManager?.leave(call) }
}
