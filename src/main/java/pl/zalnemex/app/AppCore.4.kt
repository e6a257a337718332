package pl.zalnemex.app

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.cbor.Cbor
import pl.zalnemex.client.CallManager
import pl.zalnemex.client.GroupCallManager
import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.crypto.LocalKeys
import pl.zalnemex.crypto.RegLock

/** Process-level state: identity, config, contacts, chat log. UI is a thin layer over this. */
object AppCore {
    @Serializable
    private class HistoryPayload(
        val messages: Map<String, List<ChatMsg>>,
        val groupMessages: Map<String, List<ChatMsg>>,
        val contacts: List<String>,
        val verified: Set<String>,
    )

    lateinit var appContext: Context
    private lateinit var scope: CoroutineScope
    private var client: ZalnemexClient? = null
    var callManager: CallManager? = null
    var groupManager: GroupManager? = null
    var groupCallManager: GroupCallManager? = null
    private var connectLoop: Job? = null
    @Volatile private var started = false

    val cbor = Cbor { ignoreUnknownKeys = true }
    private lateinit var keysFile: File
    private lateinit var configFile: File
    private lateinit var contactsFile: File
    private lateinit var messagesFile: File
    private lateinit var groupMessagesFile: File
    private lateinit var verifiedFile: File
    private lateinit var groupsFile: File
    private lateinit var regLockFile: File

    private lateinit var config: MutableStateFlow<AppConfig?>
    lateinit var contacts: MutableStateFlow<List<String>>
    /** Per-contact chat log, keyed by the contact's phone (peer addressing). */
    lateinit var messages: MutableStateFlow<Map<String, List<ChatMsg>>>
    /** Per-group chat log, keyed by group id. */
    lateinit var groupMessages: MutableStateFlow<Map<String, List<ChatMsg>>>
    /** Contacts the user has marked as verified. */
    lateinit var verifiedContacts: MutableStateFlow<Set<String>>

    /** Thrown when the server requires the registration-lock PIN. */
    class RegLockRequiredException(val salt: ByteArray) : Exception("registration lock")
    /** RegLock salt held after a failed Confirm; used to retry with a PIN. */
    @Volatile private var pendingRegLockSalt: ByteArray? = null

    /** Whether a registration lock is set for this account. */
    lateinit var regLockEnabled: MutableStateFlow<Boolean>

    private var localKeys: LocalKeys? = null
    /**
     * The double-checked read lets callers skip the lock once keys are loaded. The second check
     * inside the lock stops two threads from each generating and writing a different identity.
     */
    private fun keys(): LocalKeys {
        localKeys?.let { return it }
        synchronized(keysLock) {
            localKeys?.let { return it }
            val loaded = if (keysFile.exists()) {
                // An unreadable or undecodable keys file is replaced by a freshly generated
                // identity, and the new keys are written back over it.
                secureRead(keysFile)?.let { LocalKeys.fromBytes(it) } ?: LocalKeys.generate()
            } else {
                LocalKeys.generate()
            }.also { secureWrite(keysFile, it.serialize()) }
            localKeys = loaded
            return loaded
        }
    }

    /** Export account identity as a passphrase-protected backup. */
    fun exportIdentity(passphrase: CharArray): ByteArray? {
        if (!::keysFile.isInitialized || !keysFile.exists()) return null
        val phone = config.value?.phone ?: return null
        val plaintext = secureReadRaw(keysFile) ?: return null
        return try {
            IdentityBackup.export(phone, plaintext, passphrase)
        } catch (e: Throwable) {
            null
        }
    }

    /** Import an account backup into this device and start the client. */
    fun importIdentity(blob: ByteArray, passphrase: CharArray): Boolean {
        val (phone, plaintext) = IdentityBackup.`import`(blob, passphrase) ?: return false
        // The write is taken under keysLock so it cannot interleave with keys() loading or
        // regenerating the file.
        synchronized(keysLock) {
            secureWrite(keysFile, plaintext)
        }
        // The cached keys and client are cleared so the next keys() call reloads the imported
        // identity and startClient builds a new client with it.
        localKeys = null
        client = null
        // The backup is assumed to be a registered account, so the config is saved as registered
        // and the client starts without a verification step.
        saveConfig(AppConfig("server.example", 443, true, phone, true))
        startClient()
        return true
    }

    /** Export chat history + contacts as a passphrase-protected backup. */
    fun exportHistory(passphrase: CharArray): ByteArray? {
        return try {
            val payload = HistoryPayload(
                messages = messages.value,
                groupMessages = groupMessages.value,
                contacts = contacts.value,
                verified = verifiedContacts.value,
            )
            val plaintext = cbor.encodeToByteArray(HistoryPayload.serializer(), payload)
            HistoryBackup.seal(plaintext, passphrase)
        } catch (e: Throwable) {
            null
        }
    }

    fun importHistory(blob: ByteArray, passphrase: CharArray): Boolean {
        val plaintext = HistoryBackup.open(blob, passphrase) ?: return false
        val payload = try {
            cbor.decodeFromByteArray(HistoryPayload.serializer(), plaintext)
        } catch (e: Throwable) { return false }

        // Merge: keep existing entries, append new ones (dedup by id when available).
        messages.value = importHistoryMerge(messages.value, payload.messages)
        groupMessages.value = importHistoryMerge(groupMessages.value, payload.groupMessages)
        contacts.value = (contacts.value + payload.contacts).distinct()
        verifiedContacts.value = verifiedContacts.value + payload.verified
        persistMessages(); persistGroupMessages()
        secureWrite(contactsFile, cbor.encodeToByteArray(ListSerializer(String.serializer()), contacts.value))
        secureWrite(verifiedFile, cbor.encodeToByteArray(SetSerializer(String.serializer()), verifiedContacts.value))
        return true
    }

    /** Local attachment paths do not carry over to this device; restored messages drop them. */
    private fun importHistoryFixAttach(m: ChatMsg): ChatMsg =
        if (m.attachment?.localPath != null) m.copy(attachment = m.attachment.copy(localPath = null)) else m

    /**
     * Each incoming key is merged with the existing log for that key; keys only in existing pass
     * through untouched. Messages without an id are keyed by timestamp plus text, so two id-less
     * messages with the same second and text count as one.
     */
    private fun importHistoryMerge(
        existing: Map<String, List<ChatMsg>>,
        incoming: Map<String, List<ChatMsg>>,
    ): Map<String, List<ChatMsg>> {
        val out = existing.toMutableMap()
        for ((key, msgs) in incoming) {
            val seen = LinkedHashMap<String, ChatMsg>()
            for (m in out[key].orEmpty()) seen[m.id.ifEmpty { "${m.at}${m.text}" }] = m
            for (m in msgs) {
                val id = m.id.ifEmpty { "${m.at}${m.text}" }
                // An existing entry always wins over an incoming one with the same key, so local
                // edits, deletions and attachment paths are never overwritten by the backup.
                if (id !in seen) seen[id] = importHistoryFixAttach(m)
            }
            // Sorted by send time in seconds, then cut to the newest 500. A chat of 400 local plus
            // 300 new distinct messages keeps only the latest 500 of those 700.
            out[key] = seen.values.sortedBy { it.at }.takeLast(500)
        }
        return out
    }

    /** Begin registration: fresh install generates keys; returns the verification mode. */
    suspend fun beginRegistration(phone: String): String {
        val newConfig = AppConfig("server.example", 443, true, phone)
        // Existing keys are kept on re-registration. Only a missing keys file leads to new keys,
        // so the identity survives a repeated registration attempt.
        if (!keysFile.exists()) {
            val fresh = LocalKeys.generate()
            synchronized(keysLock) { secureWrite(keysFile, fresh.serialize()) }
            localKeys = fresh
        }
        saveConfig(newConfig)
        // The client is stored so confirmRegistration can reuse it. confirmRegistration fails if
        // this step has not run first.
        val c = buildClient(newConfig).also { client = it }
        val resp = c.register()
        return resp.mode ?: throw Exception(resp.error ?: str().registerFailed)
    }

    /** Confirm the verification code; on success persist the account and start the client. */
    @Throws(RegLockRequiredException::class)
    suspend fun confirmRegistration(secret: String, pin: String? = null) {
        val salt = pendingRegLockSalt
        // A PIN is used only once the server has sent a salt in an earlier failed confirm. Without
        // that salt, a supplied PIN is ignored.
        val lock = if (pin != null && salt != null) RegLock.derive(pin, salt) else null
        val resp = client!!.confirm(secret, keys(), lock)
        // The salt is kept for the retry with a PIN. The caller receives it in the exception.
        if (resp.regLockRequired && resp.regLockSalt != null) {
            pendingRegLockSalt = resp.regLockSalt
            throw RegLockRequiredException(resp.regLockSalt!!)
        }
        if (!resp.ok) {
            throw Exception(resp.error ?: str().wrongCode)
        }
        // The salt is cleared only on success, so repeated wrong PINs keep using the same server
        // salt.
        pendingRegLockSalt = null
        saveConfig(config.value!!.copy(registered = true))
        startClient()
    }

    @Throws(RegLockRequiredException::class)
    suspend fun confirmRegistrationWithPin(secret: String, pin: String) {
        confirmRegistration(secret, pin)
    }

    fun setRegLock(pin: String) {
        val salt = RegLock.newSalt()
        val hash = RegLock.derive(pin, salt)
        scope.launch { setRegLockCoroutine(salt, hash) }
    }

    fun disableRegLock() {
        scope.launch { disableRegLockCoroutine() }
    }

    /**
     * Synchronized together with the started flag, so calls from import and from confirmation
     * cannot start the collectors twice.
     */
    @Synchronized
    private fun startClient() {
        // No config means no account yet; started stays false so a later call can still start the
        // client.
        val cfg = config.value ?: return
        if (started) return
        started = true
        val c = client ?: buildClient(cfg).also { client = it }
        ZalnemexService.start(appContext)

        val calls = CallManager(c, cfg.phone, cfg.host, 8472).also { it.start(scope) }
        scope.launch { calls.offers.collect { offer ->
            adoptIncomingCallPeer(offer.fromPhone)
        } }
        scope.launch { calls.incomingHangups.collect { peerPhone ->
            recordCallEvent(peerPhone, dir = "in", kind = CallEvent.MISSED)
        } }
        scope.launch { calls.ended.collect { peerPhone ->
            recordCallEvent(peerPhone, dir = "out", kind = CallEvent.ENDED)
        } }
        callManager = calls

        val gStore = FileGroupStore(groupsFile)
        val gMgr = GroupManager(c, cfg.phone, gStore).also { it.start(scope) }
        groupManager = gMgr

        val gCalls = GroupCallManager(c, cfg.phone, cfg.host, 8472, { gid ->
            gMgr.snapshot(gid)?.members ?: emptyList()
        }).also { it.start(scope) }
        scope.launch { gCalls.incoming.collect { } }
        scope.launch { groupSyncFailures.collect { DiagnosticsLog.i("group sync failures: ${it.size}") } }
        groupCallManager = gCalls

        // Group timestamps arrive in milliseconds and are stored in seconds, the unit that merge
        // sorting and deduplication keys use.
        scope.launch { gMgr.messages.collect { (gid, id, from, text, ms) ->
            recordGroupMsg(gid, ChatMsg(id = id, from = from, text = text, fromMe = false, at = ms / 1000, delivered = true))
        } }
        scope.launch { gMgr.reactions.collect { (gid, target, from, emoji) ->
            recordGroupReaction(gid, target, from, emoji)
        } }
        scope.launch { gMgr.receipts.collect { (gid, id, status) ->
            updateGroupStatus(gid, id, status)
        } }
        scope.launch { gMgr.groupsChanged.collect {
            gMgr.myGroups().forEach { g -> recordGroupEvent(g.id, "${g.myName} ${str().youJoinedTheGroup}") }
        } }

        scope.launch { c.messages().collect { m ->
            recordMessage(m.from, ChatMsg(id = m.id, from = m.from, text = m.text, fromMe = false, at = m.ms / 1000))
            addContact(m.from)
            // The ack is sent only after the message is recorded and persisted through
            // recordMessage.
            c.sendAck(m.from, m.id)
            ZalnemexService.notifyMessage(appContext, str().dmSender(m.from), m.text)
            DiagnosticsLog.i("decrypt ok from ${m.from} mid=${m.id.take(10)}… len=${m.text.length}")
        } }
        scope.launch { c.reads().collect { (from, id) ->
            updateStatus(from, id, MsgStatus.READ)
        } }
        // A delivery receipt carries only the message id, so every chat log is searched. The first
        // chat holding that id is the one updated.
        scope.launch { c.delivered().collect { (_, id) ->
            for ((peer, log) in messages.value) {
                val msg = log.find { it.id == id }
                if (msg != null) { updateStatus(peer, id, MsgStatus.DELIVERED); break }
            }
        } }
        scope.launch { c.reactions().collect { (from, target, emoji) ->
            recordReaction(from, target, from, emoji)
        } }
        scope.launch { c.deliveryFailed().collect { (id, reason) ->
            for ((peer, log) in messages.value) {
                if (log.any { it.id == id }) { failMessage(peer, id, reason); break }
            }
        } }
        scope.launch { c.mediaToRedeliver().collect { (id, to, media) ->
            c.sendMedia(to, media, id)
        } }
        scope.launch { c.deletions().collect { (_, id) ->
            messages.update { m ->
                m.mapValues { (_, log) ->
                    log.map { if (it.id == id) it.copy(deleted = true, text = "", attachment = null) else it }
                }
            }
            persistMessages()
        } }
        scope.launch { c.incomingCallPeer().collect { peer ->
            recordCallEvent(peer, dir = "in", kind = CallEvent.MISSED)
        } }
        scope.launch { c.events.collect { event -> fromServer(event)?.let { setStatus(it) } } }
        scope.launch { scheduled.collect { DiagnosticsLog.i("scheduled messages: ${it.size}") } }
        scope.launch { callLog.collect { DiagnosticsLog.i("call log entries: ${it.size}") } }
        // The job is kept so resetLocalAccount can cancel the connection loop. The other
        // collectors stay in scope and are not cancelled there.
        connectLoop = scope.launch { c.connectIfSignedIn(cfg.phone) }
    }

    /** Remove account + identity after local + server wipe; keeps consent on this device. */
    fun resetLocalAccount() {
        // In-memory state is cleared before the files are deleted, so no cached keys or client
        // outlive the wiped identity.
        localKeys = null
        client = null
        started = false
        connectLoop?.cancel()
        connectLoop = null
        callManager = null
        groupManager = null
        groupCallManager = null
        // An empty synchronized block waits for any keys write in progress to finish before the
        // keys file is deleted.
        synchronized(keysLock) { }
        listOf(keysFile, configFile, contactsFile, messagesFile, groupMessagesFile, verifiedFile,
            groupsFile, regLockFile).forEach { if (it.exists()) it.delete() }
        scheduledMessagesFile.let { if (it.exists()) it.delete() }
        pinnedChatsFile.let { if (it.exists()) it.delete() }
        // Consent settings are not deleted here. Only the warning flag is reset, matching "keeps
        // consent on this device".
        tombstoneManager.setWarned(false)
        config.value = null
        contacts.value = emptyList()
        messages.value = emptyMap()
        groupMessages.value = emptyMap()
        verifiedContacts.value = emptySet()
        groupSyncFailures.value = emptySet()
        callLog.value = emptyList()
        regLockEnabled.value = false
        pendingRegLockSalt = null
        scheduled.value = emptyList()
    }
}
