package pl.zalnemex.app

import kotlinx.coroutines.flow.first

/** Suspends until the wake flow emits. */
suspend fun wakeFlowWait() {
    // Only the first emission matters; collection stops right after it.
    AppCore.wakeFlow.first()
}
