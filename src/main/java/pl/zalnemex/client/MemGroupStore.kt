/*
 * Holds one group state blob in memory; load returns null until save runs.
 */
package pl.zalnemex.client

/** Volatile in-memory store. */
class MemGroupStore : GroupStore {
    private var blob: ByteArray? = null
    override fun load(): ByteArray? = blob
    override fun save(blob: ByteArray) { this.blob = blob }
}
