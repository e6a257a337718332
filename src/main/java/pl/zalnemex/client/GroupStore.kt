package pl.zalnemex.client

/**
 * Persistence for a group's state as one opaque blob. [load] returns null when nothing has
 * been saved yet.
 */
interface GroupStore {
    /**
     * Returns null until the first save; callers must treat null as a fresh group.
     */
    fun load(): ByteArray?
    fun save(blob: ByteArray)
}
