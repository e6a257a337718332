package pl.zalnemex.app

import java.io.File

import pl.zalnemex.client.GroupStore

/** Sealed-blob persistence for the group roster + Sender Keys. */
internal class FileGroupStore(private val file: File) : GroupStore {
    /**
     * The file holds a sealed blob; both methods read and write it through the same secure
     * helpers.
     */
    override fun load(): ByteArray? = file.secureReadRaw()
    override fun save(blob: ByteArray) = file.secureWrite(blob)
}
