/*
 * Encodes the whole messages map as CBOR and writes it to messagesFile under persistMutex.
 */
package pl.zalnemex.app

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

internal suspend fun AppCore.writeMessagesFile() {
    AppCore.persistMutex.lock()
    try {
        secureWrite(AppCore.messagesFile, AppCore.cbor.encodeToByteArray(
            MapSerializer(
                String.serializer(),
                ListSerializer(ChatMsg.serializer())
            ), AppCore.messages.value))
    } finally {
        // Released in finally so a failed encode or write still frees the mutex.
        AppCore.persistMutex.unlock()
    }
}
