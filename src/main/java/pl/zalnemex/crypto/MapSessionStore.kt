/*
 * Keeps session blobs in memory by peer; save overwrites, and load returns null for unknown peers.
 */
package pl.zalnemex.crypto

/** In-memory [SessionStore]. */
class MapSessionStore : SessionStore {
    private val map = LinkedHashMap<String, ByteArray>()
    override fun load(peer: String): ByteArray? = map[peer]
    override fun save(peer: String, blob: ByteArray) {
        map[peer] = blob
    }
}
