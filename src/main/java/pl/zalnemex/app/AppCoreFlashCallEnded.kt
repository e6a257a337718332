package pl.zalnemex.app

import kotlinx.coroutines.delay

/** Po krótkiej przerwie (1,5 s) gasi flagę „zakończono” połączenia. */
internal suspend fun AppCore.clearCallEndedFlash() {
    // Keeps the ended flag visible for 1500 ms before clearing it.
    delay(1500)
    callEndedFlash.value = false
}
