package pl.zalnemex.app

import java.util.concurrent.CancellationException
import pl.zalnemex.client.CallRejectedException
import pl.zalnemex.client.CallUnavailableException
import pl.zalnemex.client.ServerError

/**
 * Kick off an outgoing call. Translates the call failures into an alert and, on success,
 * hands off to [AppCore.beginCall]. The dial tone is always stopped on exit.
 */
internal suspend fun AppCore.startCallWork(peer: String, video: Boolean, audio: Boolean) {
    try {
        // A null call manager throws here and surfaces as a generic call-failed alert.
        val call = AppCore.callManager!!.call(peer, AppCore.scope, video)
        AppCore.beginCall(call, audio, video, true)
    } catch (_: CallUnavailableException) {
        AppCore.alert.value = AppCore.str().peerOffline(peer)
    } catch (_: CallRejectedException) {
        AppCore.alert.value = AppCore.str().peerRejected(peer)
    } catch (e: ServerError) {
        // The server code "unknown" means the peer does not exist; other codes show the server
        // message.
        AppCore.alert.value = if (e.code == "unknown") AppCore.str().peerNotFound(peer) else AppCore.str().callFailed(e.message)
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        AppCore.alert.value = AppCore.str().callFailed(e.message)
    } finally {
        // Runs on success, failure and cancellation, so the outgoing state and dial tone never
        // linger.
        AppCore.outgoingCall.value = null
        AppCore.outgoingVideo.value = false
        DialAudio.stop()
    }
}
