package pl.zalnemex.app

import java.io.File
import pl.zalnemex.crypto.LocalKeys
import pl.zalnemex.crypto.PrekeyPrivateStore

/** SessionManager's prekey store: [keys], saved again to [keysFile] once a one-time prekey is used up. */
internal class PersistentKeys(private val keys: LocalKeys, private val keysFile: File) : PrekeyPrivateStore by keys {
    override fun removeOpk(id: Int) = synchronized(keysLock) {
        keys.removeOpk(id)
        secureWrite(keysFile, keys.serialize())
    }
}
