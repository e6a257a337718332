/*
 * Copies each emission of the engine's active video senders into groupVideoSenders while
 * collecting.
 */
package pl.zalnemex.app

internal suspend fun AppCore.collectVideoSenders(engine: GroupVideoEngine) {
  engine.activeVideoSenders.collect { AppCore.groupVideoSenders.value = it }
}
