/*
 * Answers an incoming call, then starts it with the chosen mic and camera; failures become an
 * alert.
 */
package pl.zalnemex.app

import java.util.concurrent.CancellationException

import pl.zalnemex.client.IncomingCall

/** Akceptujemy przychodzące połączenie. */
internal suspend fun AppCore.acceptCall(call: IncomingCall, video: Boolean, audio: Boolean) {
    try {
        val active = callManager!!.accept(call, scope, video = video)
        beginCall(active, enableMic = audio, enableCam = video, sendPings = false)
    } catch (e: CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of becoming an alert.
        throw e
    } catch (e: Exception) {
        alert.value = str().answerFailed(e.message)
    }
    }
