package pl.zalnemex.app

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Writes the group-message map to its file while holding the persist mutex. */
internal suspend fun AppCore.writeGroupMessagesFile() = persistMutex.withLock {
    // The mutex keeps concurrent persists from writing the same file interleaved; the snapshot is
    // taken inside the lock.
    secureWrite(groupMessagesFile, cbor.encodeToByteArray(MapSerializer(String.serializer(), ListSerializer(ChatMsg.serializer())), groupMessages.value))
}
