/*
 * Rejects the incoming call via callManager; does nothing when callManager is null.
 */
package pl.zalnemex.app

import pl.zalnemex.client.IncomingCall

internal suspend fun AppCore.rejectCall(incoming: IncomingCall) {
    AppCore.callManager?.reject(incoming)
}
