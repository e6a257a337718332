package pl.zalnemex.app

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.cbor.Cbor
import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.crypto.KeyChangedException
import pl.zalnemex.crypto.LocalKeys

/**
 * Jedyny stan aplikacji + integracja ZalnemexClient.
 */
object AppCore {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val config = MutableStateFlow(AppConfig())
    // peer -> wiadomości
    val messages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    val alert = MutableStateFlow<String?>(null)
    val groupMessages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())

    private val outbox = mutableListOf<OutboxEntry>()

    @OptIn(ExperimentalSerializationApi::class)
    internal val cbor = Cbor { ignoreUnknownKeys = true }
    private lateinit var configFile: File
    private lateinit var keysFile: File
    private lateinit var outboxFile: File

    internal var client: ZalnemexClient? = null
    internal var groupManager: GroupManager? = null
    internal val pruneWake = MutableSharedFlow<Unit>(replay = 1)
    private var localKeys: LocalKeys? = null

    internal suspend fun flushOutbox() {
        val c = client ?: return
        outboxMutex.withLock {
            val it = outbox.iterator()
            // Stops as soon as the client reports disconnected, so later entries keep their order
            // and stay queued for the next flush.
            while (it.hasNext() && c.connected) {
                val e = it.next()
                try {
                    when (e.kind) {
                        "dm" -> c.sendText(e.target, e.text, e.id, e.replyToId, e.ttlSeconds)
                        "group" -> {
                            val failed = groupManager?.sendText(e.target, e.text, e.id, e.replyToId, e.ttlSeconds)
                                ?: emptyList()
                            if (failed.isNotEmpty()) {
                                alert.value = str().groupSendFailed(failed.joinToString())
                            }
                        }
                    }
                    // Only reached when sending threw nothing; a group send that failed for some
                    // members still counts as delivered and leaves the outbox, with only an alert
                    // naming those members.
                    markDelivered(e); it.remove()
                } catch (ex: KeyChangedException) {
                    // Klucz rozmówcy się zmienił → cofnij weryfikację i zgłoś alert.
                    unverify(e.target)
                    alert.value = str().keyChangedResend(e.target)
                    markFailed(e); it.remove()
                } catch (_: Exception) { break } // wyślij następnym razem
            }
            // Written even when the loop stopped early, so the file always mirrors the entries
            // still left in memory.
            secureWrite(outboxFile, cbor.encodeToByteArray(outbox.toList()))
        }
    }

    private val outboxMutex = kotlinx.coroutines.sync.Mutex()

    /** Uzupełnia pulę OPK, gdy serwer zgłosi <10. */
    internal suspend fun replenishOpks() {
        val c = client ?: return
        val keys = localKeys ?: return
        val remaining = c.opkCount() ?: return
        // Refills up to 20 keys; e.g. with 4 remaining the server reported, 16 new ones are
        // generated.
        if (remaining >= 10) return
        // Keys are generated and saved together under keysLock, so the keys file already holds the
        // new one-time keys before they are uploaded.
        val upload = synchronized(keysLock) {
            val up = keys.generateMoreOpks(20 - remaining)
            secureWrite(keysFile, keys.serialize())
            up
        }
        // A failed upload is swallowed; the keys stay saved locally and the next call sees the
        // server count still below 10 and generates again.
        runCatching { c.uploadOpks(upload) }
    }

    private fun markDelivered(e: OutboxEntry) = updateMsg(e) { it.copy(pending = false, failed = false) }
    private fun markFailed(e: OutboxEntry) = updateMsg(e) { it.copy(pending = false, failed = true) }

    private fun updateMsg(e: OutboxEntry, f: (ChatMsg) -> ChatMsg) {
        if (e.kind == "dm") messages.update { m ->
            m.mapValues { (_, l) -> l.map { if (it.id == e.id) f(it) else it } }
        }.also { persistMessages() }
        else groupMessages.update { m ->
            m.mapValues { (_, l) -> l.map { if (it.id == e.id) f(it) else it } }
        }.also { persistGroupMessages()}
    }

    internal fun appendMessage(peer: String, msg: ChatMsg) {
        messages.update { m ->
            val l = (m[peer].orEmpty() + msg).takeLast(500)
            m + (peer to l)
        }
        persistMessages()
        // Wakes the pruning side so the new expiring message is counted; replay = 1 keeps one
        // wake-up for a collector that starts later.
        if (msg.ttlSeconds > 0) pruneWake.tryEmit(Unit)
    }

    internal fun persistMessages() {
        // Each call launches its own write, and keysMutex serializes them; the saved state is read
        // inside the lock, so a later write carries the newer state.
        scope.launch {
            keysMutex.withLock {
                val now = System.currentTimeMillis()
                val slim = messages.value.mapValues { (_, l) ->
                    l.filter { it.ttlSeconds <= 0 || now - it.ts < it.ttlSeconds * 1000 }
                        .takeLast(Limits.PERSIST_MESSAGES_PER_PEER) // limit pamięci
                        .map {
                            // nie utrwalaj ulotnej strony raz odczytanego widoku
                            val inert = it.ttlSeconds > 0 && it.viewOnce && it.viewedAt != null
                            // A view-once message that has already been viewed is saved with its
                            // content cleared, so only its metadata survives on disk.
                            if (inert) it.copy(text = "", mediaPath = null, mime = null,
                                emojiImages = emptyList(), voice = null) else it
                        }
                }
                secureWrite(historyFile,
                    cbor.encodeToByteArray(
                        kotlinx.serialization.builtins.MapSerializer(
                            kotlin.String.serializer(),
                            kotlinx.serialization.builtins.ListSerializer(ChatMsg.serializer()),
                        ), slim))
            }
        }
    }

    private fun persistGroupMessages() {
        scope.launch {
            keysMutex.withLock {
                val now = System.currentTimeMillis()
                val slim = groupMessages.value.mapValues { (_, l) ->
                    l.filter { it.ttlSeconds <= 0 || now - it.ts < it.ttlSeconds * 1000 }
                        .takeLast(Limits.PERSIST_MESSAGES_PER_PEER) // limit pamięci
                        .map {
                            val inert = it.ttlSeconds > 0 && it.viewOnce && it.viewedAt != null
                            if (inert) it.copy(text = "", mediaPath = null, mime = null,
                                emojiImages = emptyList(), voice = null) else it
                        }
                }
                secureWrite(groupHistoryFile,
                    cbor.encodeToByteArray(
                        kotlinx.serialization.builtins.MapSerializer(
                            kotlin.String.serializer(),
                            kotlinx.serialization.builtins.ListSerializer(ChatMsg.serializer()),
                        ), slim))
            }
        }
    }

    private fun saveConfig(cfg: AppConfig) {
        // The in-memory value is updated before the file write, so observers see the new config
        // even if the write throws.
        config.value = cfg
        secureWrite(configFile, cbor.encodeToByteArray(AppConfig.serializer(), cfg))
    }

}
