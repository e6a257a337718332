package pl.zalnemex.crypto

/**
 * Storage for session state: an opaque serialized pairwise-session blob per peer.
 */
interface SessionStore {
    /** null if no session for that peer. */
    fun load(peer: String): ByteArray?

    fun save(
        peer: String,
        blob: ByteArray,
    )
}
