package pl.zalnemex.app

import kotlinx.coroutines.delay

/** Periodyczne sprawdzanie aktualizacji w tle, co godzinę; błędy są pomijane. */
internal suspend fun AppCore.checkForUpdatesHourly() {
    // Runs until its coroutine is cancelled, which delay() then throws out of the loop.
    while (true) {
        // The first check runs only after an hour, not at start.
        delay(60 * 60 * 1000L)
        // Catches Throwable so one failed check never ends the loop.
        try { Updater.check(appContext, scope) } catch (_: Throwable) {}
    }
}
