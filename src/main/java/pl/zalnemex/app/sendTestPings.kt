package pl.zalnemex.app

import kotlinx.coroutines.delay

import pl.zalnemex.client.ActiveCall

/** Testowy przepływ: co 1 s wysyłamy "zalnemex-test-ping", dopóki połączenie jest aktywne. */
internal suspend fun AppCore.sendTestPings(call: ActiveCall) {
    // Identity check: stops once the active call is replaced or cleared, even by an equal object.
    while (activeCall.value === call) {
        call.sendFrame("zalnemex-test-ping".encodeToByteArray())
        delay(1000)
    }
}
