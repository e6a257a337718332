/*
 * Sends a video-stop for the call; skipped when no call manager exists.
 */
package pl.zalnemex.app

import pl.zalnemex.client.ActiveCall

internal suspend fun AppCore.disableCamera(call: ActiveCall) {
  AppCore.callManager?.sendVideoStop(call)
}
