package pl.zalnemex.app

/**
 * Suspends until the flow completes; each emitted sender set replaces the previous value.
 */
internal suspend fun collectVideoSenders(engine: GroupVideoEngine) {
  engine.activeVideoSenders.collect { AppCore.groupVideoSenders.value = it }
}
