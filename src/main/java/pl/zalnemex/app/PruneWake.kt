package pl.zalnemex.app

import kotlinx.coroutines.flow.first

/** Czeka na następny sygnał pruneWake. */
internal suspend fun awaitPruneWake() {
    // Returns on the first value the flow delivers, then stops collecting.
    AppCore.pruneWake.first()
}
