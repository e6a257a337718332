package pl.zalnemex.app

import java.io.File

import pl.zalnemex.crypto.SessionStore

/** Sealed-blob persistence for the per-peer sessions (one file per peer). */
internal class FileSessionStore(private val dir: File) : SessionStore {
    /**
     * Creates the directory up front so later saves do not fail on a missing parent.
     */
    init { dir.mkdirs() }

    /**
     * The peer id becomes the file name, so "+" is replaced; two peers whose ids differ only in
     * "+" versus "p" would share one file.
     */
    private fun fileFor(peer: String) = File(dir, peer.replace("+", "p") + ".bin")

    override fun load(peer: String): ByteArray? = fileFor(peer).secureReadRaw()

    override fun save(peer: String, blob: ByteArray) = fileFor(peer).secureWrite(blob)
}
