package pl.zalnemex.app

import kotlinx.coroutines.delay

import pl.zalnemex.client.ActiveCall

/**
 * Wykrywanie utraty rozmówcy + statystyki połączenia (wysłane/odebrane ramki)
 * + detekcja zdalnego wideo.
 */
internal suspend fun AppCore.monitorCall(call: ActiveCall) {
    // -1 never matches a real count, so the first pass always resets the timer.
    var lastFrames = -1
    var sameSince = System.currentTimeMillis()
    var lastVidCount = 0
    while (activeCall.value === call) {
        // Audio and video frames both count, so video-only traffic keeps the peer alive.
        val cur = call.receivedFrames + call.receivedVideoFrames
        callStats.value = call.sentFrames to call.receivedFrames
        callStatsNerd.value = buildNerdStats1to1(call)
        // Zdalny strumień wideo pojawił się.
        if (call.receivedVideoFrames > lastVidCount) {
            lastVidCount = call.receivedVideoFrames
            remoteVideoOn.value = true
        }
        // Brak nowych ramek przez ponad 12 s oznacza utratę rozmówcy.
        if (cur != lastFrames) { lastFrames = cur; sameSince = System.currentTimeMillis() }
        else if (System.currentTimeMillis() - sameSince > 12_000) {
            onPeerLost(call)
            // Stops monitoring after reporting loss so onPeerLost runs once per call.
            break
        }
        delay(500)
    }
}
