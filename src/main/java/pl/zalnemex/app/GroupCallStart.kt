package pl.zalnemex.app

import java.util.concurrent.CancellationException

/**
 * Starts a group call through the group call manager and shows it.
 * [withVideo] turns the camera on right after starting.
 */
internal suspend fun AppCore.startGroupCallWork(groupId: String, withVideo: Boolean) {
    try {
        val call = AppCore.groupCallManager?.startCall(groupId, AppCore.scope)
        // Null covers both a missing manager and a failed start, so one alert serves both.
        if (call == null) {
            AppCore.alert.value = AppCore.str().callUnavailableNoServer
            return
        }
        AppCore.beginGroupCall(call, true)
        // Only toggles when the camera is known to be off; a null state is left alone.
        if (withVideo && AppCore.groupCameraOn.value == false) AppCore.toggleGroupCamera()
    } catch (e: CancellationException) {
        // Rethrown so cancelling the caller stops here instead of turning into a failure alert.
        throw e
    } catch (e: Exception) {
        AppCore.alert.value = AppCore.str().groupCallStartFailed(e.message)
    }
}
