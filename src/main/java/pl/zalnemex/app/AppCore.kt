package pl.zalnemex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.ContactsContract
import android.util.Base64
import android.util.Log
import android.view.Surface
import androidx.core.content.ContextCompat
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import pl.zalnemex.client.ActiveCall
import pl.zalnemex.client.ActiveGroupCall
import pl.zalnemex.client.CallManager
import pl.zalnemex.client.Group
import pl.zalnemex.client.GroupCallManager
import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.IncomingCall
import pl.zalnemex.client.IncomingGroupCall
import pl.zalnemex.client.IncomingJoinRequest
import pl.zalnemex.client.IncomingPresence
import pl.zalnemex.client.VideoSignal
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.crypto.BlobCrypto
import pl.zalnemex.crypto.Fingerprint
import pl.zalnemex.crypto.KeyChangedException
import pl.zalnemex.crypto.LocalKeys
import pl.zalnemex.crypto.RegLock
import pl.zalnemex.crypto.SessionManager
import pl.zalnemex.protocol.FingerprintCardWire
import pl.zalnemex.protocol.ScanVerdict

/** Lock for key store access. */
internal val keysLock = Any()

/** Atomic same-dir rename; truncating write only as a fallback if the rename fails. */
internal fun atomicWrite(file: File, bytes: ByteArray) {
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeBytes(bytes)
    // If the rename fails, the plain write can leave a truncated file on a crash.
    if (!tmp.renameTo(file)) {
        file.writeBytes(bytes); tmp.delete()
    }
}

internal fun secureWrite(file: File, plain: ByteArray) = atomicWrite(file, SecureStore.encrypt(plain))

/** Decrypts a secure-stored file if it looks encrypted, else returns its raw bytes; null if the file is missing. */
internal fun secureReadRaw(file: File): ByteArray? {
    val b = file.takeIf { it.exists() }?.readBytes() ?: return null
    // Falls back to the stored bytes when decryption returns null, so unencrypted files still
    // read.
    return if (SecureStore.looksEncrypted(b)) SecureStore.decrypt(b) ?: b else b
}

/** Receiver forms of [secureWrite] and [secureReadRaw], used by the file stores. */
@JvmName("secureWriteTo")
internal fun File.secureWrite(plain: ByteArray) = secureWrite(this, plain)

@JvmName("secureReadRawFrom")
internal fun File.secureReadRaw(): ByteArray? = secureReadRaw(this)

/** Process-level state: identity, config, contacts, chat log. UI is a thin layer over this. */
object AppCore {
    /** The relay server; the JVM system properties zalnemex.server.* and zalnemex.udp.port override the defaults. */
    val SERVER_HOST = System.getProperty("zalnemex.server.host") ?: "relay-server.example"
    val SERVER_PORT = System.getProperty("zalnemex.server.port")?.toInt() ?: 443
    val SERVER_SECURE = System.getProperty("zalnemex.server.secure")?.toBoolean() ?: true
    val UDP_PORT = System.getProperty("zalnemex.udp.port")?.toInt() ?: 8472
    const val ONGOING_CALL_TTL_MS = 30_000L

    /**
     * 104,857,600 bytes = 100 × 1024 × 1024, i.e. 100 MiB.
     */
    private const val MAX_ATTACHMENT_SIZE = 104_857_600L
    private const val MAX_HISTORY = 500
    private const val OPK_LOW_WATER = 10
    private const val PEER_TIMEOUT_MS = 12_000L

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others launched on this
     * scope. Dispatchers.IO suits the file and network work done here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unknown keys are skipped when decoding. This lets stored or received CBOR that carries extra
     * fields still be read.
     */
    internal val cbor = Cbor { ignoreUnknownKeys = true }
    /**
     * One extra buffer slot lets tryEmit from any thread succeed without suspending. Repeated wake
     * signals while one is still pending collapse into a single wake-up.
     */
    internal val wakeFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Buffered like wakeFlow, so a prune request raised while one is already queued is dropped
     * rather than blocking the caller.
     */
    internal val pruneWake = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // Offline queue of entries awaiting delivery.
    private val outbox = mutableListOf<OutboxEntry>()
    /**
     * Guards outbox, which is a plain, non-thread-safe list. Every read or change of outbox should
     * hold this lock.
     */
    private val outboxMutex = Mutex()
    internal val persistMutex = Mutex()

    /** Kontekst aplikacji: source for SharedPreferences (settings). */
    internal lateinit var appContext: Context
    private lateinit var configFile: File
    private lateinit var keysFile: File
    private lateinit var contactsFile: File
    internal lateinit var messagesFile: File
    internal lateinit var groupMessagesFile: File
    private lateinit var groupsFile: File
    private lateinit var verifiedFile: File
    private lateinit var pushFile: File
    /** Attachments cache directory. */
    internal lateinit var attachmentsDir: File
    private lateinit var sessionsDir: File
    private lateinit var outboxFile: File

    internal var callManager: CallManager? = null
    internal var groupManager: GroupManager? = null
    internal var groupCallManager: GroupCallManager? = null
    private var connectLoop: Job? = null
    internal var typingClearJob: Job? = null
    private var callEndedFlashJob: Job? = null
    @Volatile private var started = false
    /**
     * Volatile because it is read and written from different threads. Blank or missing file
     * content becomes null.
     */
    @Volatile internal var pushEndpoint: String? = null
    /** RegLock salt held after a failed Confirm; used to retry with a PIN. */
    @Volatile private var pendingRegLockSalt: ByteArray? = null
    @Volatile private var pendingGroupCall: PendingGroupCall? = null

    val config = MutableStateFlow<AppConfig?>(null)
    val connected = MutableStateFlow(false)
    /** Known peers. */
    val contacts = MutableStateFlow<List<String>>(emptyList())
    /** Per-contact chat log, keyed by the contact's phone (peer addressing). */
    val messages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    val alert = MutableStateFlow<String?>(null)

    // Incoming call ringing (null = idle) and the call currently in progress.
    val incomingCall = MutableStateFlow<IncomingCall?>(null)
    // Pending outgoing call to a peer.
    val outgoingCall = MutableStateFlow<String?>(null)
    /** True while the outgoing call being placed is video. */
    val outgoingVideo = MutableStateFlow(false)
    val activeCall = MutableStateFlow<ActiveCall?>(null)

    // Brief "call ended" confirmation shown after hang up.
    val callEndedFlash = MutableStateFlow(false)

    // Live call quality statistics.
    val callStats = MutableStateFlow(0 to 0)
    // Detailed call statistics as label/value pairs.
    val callStatsNerd = MutableStateFlow<List<Pair<String, String>>>(emptyList())

    // Video-call camera state.
    val localCameraOn = MutableStateFlow(false)
    val remoteVideoOn = MutableStateFlow(false)
    // Zoom factor for the fullscreen video feed.
    val videoZoom = MutableStateFlow(1f)
    // Aspect ratio (width/height) of the remote video frames.
    val remoteVideoAspect = MutableStateFlow(0.75f)
    @Volatile private var localVideoSurface: Surface? = null
    @Volatile private var remoteVideoSurface: Surface? = null
    private var audioEngine: AudioCallEngine? = null
    private var videoEngine: VideoCallEngine? = null

    // Multi-party groups.
    val groups = MutableStateFlow<List<Group>>(emptyList())
    // Join requests awaiting the admin's decision.
    val pendingJoinRequests = MutableStateFlow<List<IncomingJoinRequest>>(emptyList())
    /** Per-group chat log, keyed by group id. */
    val groupMessages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    val incomingGroupCall = MutableStateFlow<IncomingGroupCall?>(null)
    val activeGroupCall = MutableStateFlow<ActiveGroupCall?>(null)
    // Ongoing group calls by group id.
    val ongoingGroupCalls = MutableStateFlow<Map<String, OngoingGroupCall>>(emptyMap())
    /** True while a GROUP call has our camera on. */
    val groupCameraOn = MutableStateFlow(false)
    /**
     * Integers identifying the group-call participants currently sending video.
     */
    val groupVideoSenders = MutableStateFlow<List<Int>>(emptyList())
    private var groupVideoEngine: GroupVideoEngine? = null
    @Volatile private var groupLocalSurface: Surface? = null

    /** Peers whose safety number the user verified out of band. */
    val verifiedContacts = MutableStateFlow<Set<String>>(emptySet())
    /** Conversation ids (peer pseudonym or g-<group hex>) that are pinned. */
    val pinned = MutableStateFlow<Set<String>>(emptySet())
    /** Conversation ids that are archived (hidden from the main list). */
    val archived = MutableStateFlow<Set<String>>(emptySet())
    /** Conversation ids that are muted (no notifications). */
    val muted = MutableStateFlow<Set<String>>(emptySet())
    /** Opt-out: when off, this device neither sends nor fires read receipts. */
    val sendReadReceipts = MutableStateFlow(true)
    /** Chat text size multiplier. */
    val chatFontScale = MutableStateFlow(1.0f)
    // mapa ostatniego wejścia do konwersacji używana
    // do określania czy nowa wiadomość jest nieprzeczytana
    val lastOpened = MutableStateFlow<Map<String, Long>>(emptyMap())
    // ---- Presence visibility (privacy) ----
    /** Opt-in: share the presence stamp (default off). */
    val sharePresence = MutableStateFlow(false)
    val presence = MutableStateFlow<Map<String, IncomingPresence>>(emptyMap())
    /** Language (device locale by default, PL/EN toggle in settings). */
    val lang = MutableStateFlow(Lang.PL)
    // ---- Privacy & security ----
    /** Block screenshots/recents preview via FLAG_SECURE (default on). */
    val screenSecure = MutableStateFlow(true)
    // App lock. Off by default.
    /** Whether the app asks for biometrics/PIN on entry (opt-in). */
    val appLockEnabled = MutableStateFlow(false)
    /**
     * Read together with backgroundedAt. For example, 15 means the app re-locks once it has been
     * in the background for more than 15 minutes.
     */
    val lockGraceMinutes = MutableStateFlow(15) // minutes in background before re-locking
    /** Keep call history on this device. */
    val saveCallHistory = MutableStateFlow(true)
    // ---- Screen lock ----
    /** True while the lock gate is up. */
    val locked = MutableStateFlow(false)
    /** Requests to show the unlock prompt. */
    val unlockRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // Group message id → contacts that acknowledged it.
    internal val groupAckers = java.util.concurrent.ConcurrentHashMap<String, MutableSet<String>>()
    /** Ids currently being downloaded. */
    val downloading = MutableStateFlow<Set<String>>(emptySet())
    /** Peer currently typing; null = none. */
    val typingPeer = MutableStateFlow<String?>(null)
    /**
     * Holds up to 64 notifications for a slow collector before emitters have to suspend (or
     * tryEmit starts failing).
     */
    val messageNotifications = MutableSharedFlow<MsgNotif>(extraBufferCapacity = 64)
    /** Jobs tied to the current 1:1 call, cancelled when it ends. */
    private var callJobs1to1: List<Job> = emptyList()
    private var callJobsGroup: List<Job> = emptyList()
    /** Whether a registration lock is set for this account. */
    val regLockEnabled = MutableStateFlow(false)
    // ---- In-call audio controls ----
    val speakerOn = MutableStateFlow(false)
    val micMuted = MutableStateFlow(false)
    private var groupAudio: GroupAudioEngine? = null
    /** Inkrementowane po przyznaniu READ_CONTACTS — UI odświeża nazwy. */
    val contactNamesRefresh = MutableStateFlow(0)
    /**
     * Concurrent map shared across threads. contactNamesRefresh is a separate counter that
     * observers can watch for changes.
     */
    private val contactNameCache = ConcurrentHashMap<String, String>()
    internal val registeredCache = ConcurrentHashMap<String, Boolean>()
    val registeredNumbers = MutableStateFlow<Set<String>>(emptySet())

    // Local keys, loaded lazily from the keys file.
    private var localKeys: LocalKeys? = null

    /** Whether the app is in the foreground. */
    @Volatile var appInForeground = false

    /**
     * Returns null when the object has no context yet, so it is safe to call before startup. Group
     * and direct calls keep separate preference keys.
     */
    fun callRingtone(group: Boolean): String? =
        if (::appContext.isInitialized) prefs().getString(if (group) "ringtone_group" else "ringtone_direct", null) else null

    /**
     * Does nothing without a context. Passing null removes the key, so callRingtone then falls
     * back to null.
     */
    fun setCallRingtone(group: Boolean, uri: String?) {
        if (!::appContext.isInitialized) return
        val editor = prefs().edit()
        val key = if (group) "ringtone_group" else "ringtone_direct"
        if (uri == null) editor.remove(key) else editor.putString(key, uri)
        editor.apply()
    }

    /** Lifts the lock gate. */
    fun unlock() { locked.value = false }

    /** When this device last opened this conversation (local only). */
    fun lastOpenedMillis(convId: String): Long? = lastOpened.value[convId]

    /** Record that the user opened this conversation just now (local only). */
    fun markOpened(convId: String) {
        // Before init there are no prefs, so the call is dropped entirely and even the in-memory
        // value stays unchanged.
        if (!::appContext.isInitialized) return
        val now = System.currentTimeMillis()
        lastOpened.value = lastOpened.value + (convId to now)
        // A failed preference write is ignored; the in-memory time still updates for this process.
        runCatching { prefs().edit().putLong("opened_$convId", now).apply() }
    }

    /**
     * Runs once per process: a second call returns at once because configFile is the first
     * lateinit set here. Later calls with another Context change nothing.
     */
    fun init(ctx: Context) { if (::configFile.isInitialized) return
        appContext = ctx.applicationContext; val d = ctx.filesDir
        configFile = File(d, "config.cbor"); keysFile = File(d, "keys.bin")
        contactsFile = File(d, "contacts.cbor"); verifiedFile = File(d, "verified.cbor")
        groupsFile = File(d, "groups.cbor"); messagesFile = File(d, "messages.cbor")
        groupMessagesFile = File(d, "group-messages.cbor"); outboxFile = File(d, "outbox.cbor")
        sessionsDir = File(d, "sessions")
        pushFile = File(d, "push.endpoint")
        attachmentsDir = File(d, "attachments").also { it.mkdirs() }
        pushEndpoint = runCatching { pushFile.takeIf { it.exists() }?.readText()?.trim()?.ifBlank { null } }.getOrNull()
        // A missing, unreadable or undecodable config yields null, the same as never configured.
        config.value = secureReadRaw(configFile)?.let { runCatching { cbor.decodeFromByteArray<AppConfig>(it) }.getOrNull() }
        contacts.value = secureReadRaw(contactsFile)
            ?.let { runCatching { cbor.decodeFromByteArray(ListSerializer(String.serializer()), it) }.getOrNull() }
            ?: emptyList()
        // Normalize stored numbers once and persist the list if anything changed.
        contacts.value = contacts.value.map { normalizePhone(it) }.distinct()
            .also { if (it != contacts.value) secureWrite(contactsFile, cbor.encodeToByteArray(ListSerializer(String.serializer()), it)) }
        verifiedContacts.value = secureReadRaw(verifiedFile)
            ?.let { runCatching { cbor.decodeFromByteArray(SetSerializer(String.serializer()), it) }.getOrNull() }
            ?: emptySet()
        messages.value = loadOr(messagesFile, mapOf()) { cbor.decodeFromByteArray(MapSerializer(String.serializer(), ListSerializer(ChatMsg.serializer())), it) }
        groupMessages.value = loadOr(groupMessagesFile, mapOf()) { cbor.decodeFromByteArray(MapSerializer(String.serializer(), ListSerializer(ChatMsg.serializer())), it) }
        // Appends to the in-memory outbox. The init guard keeps a repeat call from loading entries
        // twice.
        outbox.addAll(loadOr(outboxFile, listOf()) { cbor.decodeFromByteArray(ListSerializer(OutboxEntry.serializer()), it) })
        // The returned set must not be modified, so a copy is taken. The non-null assertion holds
        // because a non-null default is passed.
        pinned.value = prefs().getStringSet("pinned", emptySet())!!.toSet()
        archived.value = prefs().getStringSet("archived", emptySet())!!.toSet()
        // Opened times live as one preference per conversation under "opened_<id>"; only Long
        // values with that prefix are read back.
        lastOpened.value = prefs().all
            .mapNotNull { (k, v) -> if (k.startsWith("opened_") && v is Long) k.removePrefix("opened_") to v else null }
            .toMap()
        muted.value = prefs().getStringSet("muted", emptySet())!!.toSet()
        regLockEnabled.value = prefs().getBoolean("regLock", false)
        sendReadReceipts.value = prefs().getBoolean("sendReadReceipts", true)
        sharePresence.value = prefs().getBoolean("sharePresence", false)
        screenSecure.value = prefs().getBoolean("screenSecure", true)
        appLockEnabled.value = prefs().getBoolean("appLock", false)
        lockGraceMinutes.value = prefs().getInt("lockGraceMinutes", 15)
        saveCallHistory.value = prefs().getBoolean("saveCallHistory", true)
        chatFontScale.value = prefs().getFloat("chatFontScale", 1.0f)
        // A stored code other than "en" maps to PL. With no stored value, the locale default is
        // written back so later locale changes don't switch the language.
        lang.value = prefs().getString("lang", null)
            ?.let { Lang.from(it) }
            ?: Lang.detectDefault().also { prefs().edit().putString("lang", it.code).apply() }
        // The lock gate starts up whenever app lock is enabled, so every cold start asks for
        // biometrics/PIN regardless of the grace period.
        locked.value = appLockEnabled.value
        scope.launch { sendReceiptsForVisible() }
        scope.launch { pruneLoop() }
        scope.launch { OngoingCallsCleanup().run(scope) }
        scope.launch { checkForUpdatesHourly() }
        // The client starts only after registration; an unregistered or unreadable config leaves
        // it stopped.
        if (config.value?.registered == true) startClient()
    }

    internal fun prefs(): SharedPreferences =
        appContext.getSharedPreferences("zalnemex", Context.MODE_PRIVATE)

    private fun toggleIn(set: MutableStateFlow<Set<String>>, key: String, convId: String) {
        val cur = set.value
        // Toggling adds the id if absent and removes it if present, so calling twice restores the
        // original set.
        val next = if (convId in cur) cur - convId else cur + convId
        set.value = next
        // A fresh set is always stored because SharedPreferences must not be handed a set it
        // returned. Before init, the change lives only in memory.
        if (::appContext.isInitialized) prefs().edit().putStringSet(key, next).apply()
    }
    fun togglePin(convId: String) = toggleIn(pinned, "pinned", convId)
    fun toggleMute(convId: String) = toggleIn(muted, "muted", convId)
    /**
     * Archiving also unpins. Unarchiving a chat leaves it unpinned, because togglePin only runs
     * when the id is currently pinned.
     */
    fun toggleArchive(convId: String) {
        toggleIn(archived, "archived", convId)
        // Archived chats don't stay pinned.
        if (convId in pinned.value) togglePin(convId)
    }

    /** Per-conversation disappearing timer (seconds; 0 = off), stored as a
     *  local preference. */
    fun conversationTtl(convId: String): Int =
        if (::appContext.isInitialized) prefs().getInt("ttl_$convId", 0) else 0

    /**
     * Before init the value is dropped and conversationTtl keeps returning 0.
     */
    fun setConversationTtl(convId: String, seconds: Int) {
        if (::appContext.isInitialized) prefs().edit().putInt("ttl_$convId", seconds).apply()
    }

    /**
     * A missing file, a read failure and a decode failure all fall back to the default, so corrupt
     * data is silently replaced on the next save.
     */
    private inline fun <T> loadOr(file: File, default: T, dec: (ByteArray) -> T): T =
        secureReadRaw(file)?.let { runCatching { dec(it) }.getOrNull() } ?: default

    private fun buildClient(cfg: AppConfig): ZalnemexClient {
        val keys = keys()
        val keyStore = PersistentKeys(keys, keysFile)
        // A ping every 90 seconds keeps the WebSocket alive across idle periods.
        val httpClient = HttpClient(OkHttp) { install(WebSockets) { pingIntervalMillis = 90_000 } }
        val sessionStore = FileSessionStore(sessionsDir)
        val sessions = SessionManager(keys.identity, cfg.phone, sessionStore, keyStore)
        return ZalnemexClient(
            http = httpClient, host = cfg.host, port = cfg.port,
            secure = cfg.secure, phone = cfg.phone, identity = keys.identity,
            sessions = sessions,
            appVersion = appVersionCode(),
        )
    }

    private fun appVersionCode(): Int = runCatching {
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // On API 28 and later, longVersionCode is truncated to Int; older versions use the
        // deprecated Int field. Any failure reports 0.
        if (android.os.Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt()
        else @Suppress("DEPRECATION") info.versionCode
    }.getOrDefault(0)

    @Serializable
    private class HistoryPayload(
        val messages: Map<String, List<ChatMsg>>,
        val groupMessages: Map<String, List<ChatMsg>>,
        val contacts: List<String>,
        val verified: Set<String>,
    )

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
                secureReadRaw(keysFile)?.let { runCatching { LocalKeys.deserialize(it) }.getOrNull() } ?: LocalKeys.generate()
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
        saveConfig(AppConfig(SERVER_HOST, SERVER_PORT, SERVER_SECURE, phone, true))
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
        val newConfig = AppConfig(SERVER_HOST, SERVER_PORT, SERVER_SECURE, phone)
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

        val calls = CallManager(c, cfg.phone, cfg.host, UDP_PORT).also { it.start(scope) }
        callManager = calls

        val gStore = FileGroupStore(groupsFile)
        val gMgr = GroupManager(c, cfg.phone, gStore).also { it.start(scope) }
        groupManager = gMgr

        val gCalls = GroupCallManager(c, cfg.phone, cfg.host, UDP_PORT, { gid ->
            gMgr.snapshot(gid)?.members ?: emptyList()
        }).also { it.start(scope) }
        groupCallManager = gCalls

        scope.launch { collectIncomingCalls(calls) }
        scope.launch { collectCallEnded(calls) }
        scope.launch { collectVideoSignals(calls) }
        scope.launch { GroupInviteLoop(gCalls).run() }
        scope.launch { GroupsLoop(gMgr).run() }
        scope.launch { JoinRequestLoop(gMgr).run() }
        scope.launch { JoinRejectionLoop(gMgr).run() }
        scope.launch { GroupTextListener(gMgr, c).listen() }
        scope.launch { GroupAttachmentListener(gMgr, c).listen() }
        scope.launch { collectIncoming(c) }
        scope.launch { attachmentListener(c) }
        scope.launch { editListener(c) }
        scope.launch { reactionListener(c) }
        scope.launch { typingListener(c) }
        scope.launch { collectReceipts(c) }
        scope.launch { collectPresence(c) }
        scope.launch { syncContacts() }
        scope.launch { syncCallPresence() }
        // The job is kept so resetLocalAccount can cancel the connection loop. The other
        // collectors stay in scope and are not cancelled there.
        connectLoop = scope.launch { ClientConnectLoop(c).run(scope) }
    }

    /** Remove account + identity after local + server wipe; keeps consent on this device. */
    fun resetLocalAccount() {
        // In-memory state is cleared before the files are deleted, so no cached keys or client
        // outlive the wiped identity.
        localKeys = null
        client?.let { c -> scope.launch { c.disconnect() } }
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
            groupsFile).forEach { if (it.exists()) it.delete() }
        config.value = null
        contacts.value = emptyList()
        messages.value = emptyMap()
        groupMessages.value = emptyMap()
        verifiedContacts.value = emptySet()
        regLockEnabled.value = false
        pendingRegLockSalt = null
    }

    /**
     * Only AppCore can replace the client, but callers may read it.
     */
    internal var client: ZalnemexClient? = null
        private set

    /** Wysyła wiadomość w rozmowie 1:1 — lokalnie natychmiast, potem do adresata. */
    fun send(peer: String, text: String, replyToId: String? = null) {
        // One id is shared by the local copy and the delivered message. Later reactions, edits and
        // deletes find the message by this id on both sides.
        val id = UUID.randomUUID().toString()
        // The TTL is read once, so the local copy and the delivered message carry the same value.
        val ttl = conversationTtl(peer)
        appendMessage(
            peer, ChatMsg(
                true, text, System.currentTimeMillis(),
                id, true, replyToId = replyToId, ttlSeconds = ttl
            )
        )
        scope.launch { deliverMessage(peer, text, id, replyToId, ttl = ttl) }
    }

    /** Reakcja emoji na wiadomość w rozmowie 1:1 — lokalnie natychmiast, potem do adresata. */
    fun sendReaction(peer: String, targetId: String, emoji: String) {
        val myPhone = config.value?.phone ?: return
        // Read before the update: tapping the emoji you already placed removes it. The same flag
        // picks both the local change and the add/remove sent to the peer, so the two stay
        // consistent.
        val remove = messages.value[peer]
            ?.find { it.id == targetId }?.reactions?.get(myPhone) == emoji
        messages.update { map ->
            map[peer]?.let { list ->
                map + (peer to list.map { m ->
                    if (m.id != targetId) {
                        m
                    } else {
                        val r = m.reactions
                        // Reactions are keyed by our own phone number, so we hold at most one
                        // reaction per message. A different emoji replaces the old one.
                        m.copy(reactions = if (remove) r - myPhone else r + (myPhone to emoji))
                    }
                })
            } ?: map
        }
        persistMessages()
        scope.launch { deliverReaction(peer, targetId, emoji, !remove) }
    }

    /** Edycja własnej wiadomości — lokalnie natychmiast, potem do adresata. */
    fun editMessage(peer: String, targetId: String, newText: String) {
        messages.update { map ->
            map[peer]?.let { list ->
                map + (peer to list.map { m ->
                    if (m.id != targetId) {
                        m
                    } else {
                        m.copy(text = newText, edited = true)
                    }
                })
            } ?: map
        }
        persistMessages()
        deliverEdit(peer, targetId, newText)
    }

    /** Usunięcie (cofnięcie) własnej wiadomości — lokalnie natychmiast, potem do adresata. */
    fun deleteMessage(peer: String, targetId: String) {
        messages.update { map ->
            map[peer]?.let { list ->
                map + (peer to list.map { m ->
                    if (m.id != targetId) {
                        m
                    } else {
                        // The placeholder text follows the UI language at the time of deletion.
                        // Reactions and call data are dropped.
                        m.copy(text = str().messageDeleted, reactions = emptyMap(), deleted = true, call = null)
                    }
                })
            } ?: map
        }
        persistMessages()
        scope.launch { deliverDelete(peer, targetId) }
    }

    /** Ukrycie wiadomości tylko lokalnie (u siebie → „Usuń u mnie”) — bez usuwania u adresata. */
    fun deleteMessageLocal(convId: String, id: String, isGroup: Boolean) {
        val flow = mapFor(isGroup)
        // Removes the message only from local state. A conversation missing from the map leaves
        // the map unchanged.
        flow.update { map -> map[convId]?.let { map + (convId to it.filter { m -> m.id != id }) } ?: map }
        persistFor(isGroup)
    }

    /** Przełącza gwiazdkę (ważne) na wiadomości lokalnie (1:1 lub grupie). */
    fun toggleStar(convId: String, id: String, isGroup: Boolean) {
        val flow = mapFor(isGroup)
        flow.update { map ->
            map[convId]?.let { list ->
                map + (convId to list.map { m -> if (m.id == id) m.copy(starred = !m.starred) else m })
            } ?: map
        }
        persistFor(isGroup)
    }

    /** Czas, w którym ostatnio wysłaliśmy sygnał „piszę” (throttling). */
    @Volatile
    private var lastTypingSentAt = 0L
    /**
     * Wysyła sygnał „piszę” do rozmówcy. Sygnał „piszę” wysyłamy co najwyżej
     * co 3 s; sygnał zakończenia pisania zeruje ten licznik.
     */
    fun sendTyping(peer: String, typing: Boolean) {
        if (typing) {
            val now = System.currentTimeMillis()
            // Calls within 3000 ms of the last sent signal are dropped. For example, signals at 0,
            // 1500 and 3200 ms send only at 0 and 3200.
            if (now - lastTypingSentAt < 3_000) {
                return
            }
            lastTypingSentAt = now
        } else {
            // A stop signal is always sent, and it clears the timer so the next start signal goes
            // out at once.
            lastTypingSentAt = 0L
        }
        scope.launch { deliverTyping(peer, typing) }
    }

    fun setSendReadReceipts(on: Boolean) {
        sendReadReceipts.value = on
        // Before appContext is set, the setting changes only in memory and is lost on restart.
        if (::appContext.isInitialized) {
            prefs().edit().putBoolean("sendReadReceipts", on).apply()
        }
    }

    /**
     * Włącza/wyłącza udostępnianie własnej obecności kontaktom.
     */
    fun setSharePresence(on: Boolean) {
        sharePresence.value = on
        if (::appContext.isInitialized) {
            prefs().edit().putBoolean("sharePresence", on).apply()
        }
        scope.launch { deliverSharePresence(on) }
    }

    /**
     * Synchronizuje obecność ze świeżo zestawionym połączeniem: wysyła zapamiętaną
     * zgodę, przy włączonym udostępnianiu subskrybuje kontakty i jeśli trwa rozmowa —
     * przywraca status aktywności. Błędy są pomijane.
     */
    internal suspend fun publishPresenceOnConnect() {
        val c = client ?: return
        // The first failure skips the remaining steps, and the error is swallowed.
        runCatching {
            c.setPresenceShare(sharePresence.value)
            if (sharePresence.value) {
                c.subscribePresence(contacts.value)
            }
            // An ongoing 1:1 or group call restores the busy state after a reconnect.
            if (activeCall.value != null || activeGroupCall.value != null) {
                c.setPresenceState(true)
            }
        }
    }

    /** Włącza/wyłącza ochronę ekranu. */
    fun setScreenSecure(on: Boolean) {
        screenSecure.value = on
        if (::appContext.isInitialized) {
            prefs().edit().putBoolean("screenSecure", on).apply()
        }
    }

    fun setAppLock(on: Boolean) {
        appLockEnabled.value =on
        if (::appContext.isInitialized) {
            prefs().edit().putBoolean("appLock", on).apply()
        }
        if (!on) {
            // Turning the lock off also dismisses a lock screen that is currently shown.
            locked.value = false
        }
    }

    /** Grace w minutach; 0 = blokada od razu po powrocie. */
    fun setLockGraceMinutes(minutes: Int) {
        lockGraceMinutes.value = minutes
        if (::appContext.isInitialized) {
            prefs().edit().putInt("lockGraceMinutes", minutes).apply()
        }
    }

    fun setSaveCallHistory(on: Boolean) {
        saveCallHistory.value = on
        if (::appContext.isInitialized) {
            prefs().edit().putBoolean("saveCallHistory", on).apply()
        }
    }

    fun clearAllHistory() {
        // Both maps are emptied and saved locally before the attachment cache is wiped.
        messages.value = emptyMap()
        groupMessages.value = emptyMap()
        persistMessages()
        persistGroupMessages()
        scope.launch { deliverClearHistory() }
    }

    /** Chwila przejścia aplikacji do tła; 0 = brak zapisu. */
    @Volatile
    private var backgroundedAt = 0L

    /**
     * Zapamiętuje chwilę przejścia aplikacji do tła. O blokadzie decyduje potem
     * [relockIfExpired].
     */
    fun onBackground() {
        backgroundedAt = System.currentTimeMillis()
    }

    /**
     * Jednorazowo pomija najbliższe sprawdzenie blokady w [relockIfExpired].
     */
    @Volatile
    private var suppressNextRelock = false

    fun suppressLockOnce() {
        suppressNextRelock = true
    }

    /**
     * Blokuje aplikację, jeśli blokada jest włączona, a czas spędzony w tle
     * osiągnął okres karencji.
     */
    fun relockIfExpired() {
        // The skipped check also clears backgroundedAt. Otherwise the same background time would
        // trigger a lock on the next call.
        if (suppressNextRelock) {
            suppressNextRelock = false
            backgroundedAt = 0L
            return
        }
        // Minutes become milliseconds, e.g. 5 -> 300000 ms. Negative values count as 0, and 0
        // locks on any return once a background time is recorded.
        val gracePeriod = lockGraceMinutes.value.coerceAtLeast(0) * 60_000L
        // backgroundedAt == 0 means no background time was recorded, so the app never locks. This
        // covers a return after a suppressed check.
        if (appLockEnabled.value && backgroundedAt > 0L && System.currentTimeMillis() - backgroundedAt >= gracePeriod) {
            locked.value = true
        }
    }

    fun requestUnlock() {
        // tryEmit never suspends. The request is handed to the flow without waiting for a
        // collector.
        unlockRequests.tryEmit(Unit)
    }


    fun markConversationOpened(convId: String) {
        val now = System.currentTimeMillis()
        lastOpened.update { it + (convId to now) }
        if (::appContext.isInitialized) {
            // The last-opened time is saved per conversation under the key "opened_<convId>".
            prefs().edit().putLong("opened_$convId", now).apply()
            Notifications.cancelMessage(appContext, convId)
        }
    }

    /** Bieżące strings języka UI — użyj w kompozycjach, by inicjowały się z Lang. */
    fun str(): Strings = stringsFor(lang.value)

    fun setLang(l: Lang) {
        lang.value = l
        if (::appContext.isInitialized) {
            prefs().edit().putString("lang", l.code).apply()
        }
    }

    /** Skala rozmiaru czcionki w rozmowie (przyciski +/-). */
    fun setChatFontScale(scale: Float) {
        // The value is clamped to 0.8–2.2 before storing, e.g. 3.0 is saved as 2.2.
        val coerced = scale.coerceIn(0.8f, 2.2f)
        chatFontScale.value = coerced
        if (::appContext.isInitialized) {
            prefs().edit().putFloat("chatFontScale", coerced).apply()
        }
    }

    /**
     * Nieprzeczytane = ostatnia wiadomość przychodząca nowsza niż ostatnie wejście we wątek.
     */

    fun hasUnread(convId: String, lastMsg: ChatMsg?): Boolean {
        // A conversation never opened counts as opened at 0, so any incoming message in it is
        // unread. A message at or before the last open counts as read.
        if (lastMsg == null || lastMsg.fromMe || lastMsg.at <= (lastOpened.value[convId] ?: 0L)) {
            return false
        }
        // Połączenie liczy się jako nieprzeczytane tylko wtedy, gdy było nieodebrane.
        val call = lastMsg.call
        // A call is unread only when it was missed; other incoming messages are always unread.
        return call == null || call.missed
    }

    /**
     * Zgłasza adresatowi (zbiorczo) przeczytanie nieprzeczytanych wiadomości
     * przychodzących. Nic nie robi, gdy potwierdzenia przeczytania są wyłączone.
     */
    fun markChatRead(peer: String) {
        if (!sendReadReceipts.value) return
        // Only incoming, not yet read messages with a non-empty id are reported. Repeated calls
        // send nothing new once all are read.
        val ids = messages.value[peer].orEmpty().filter { !it.fromMe && it.id.isNotEmpty() && !it.read }.map { it.id }
        if (ids.isEmpty()) return
        // The client is copied to a local, so the coroutine uses the same instance that was
        // checked. With no connection, nothing is sent and nothing is marked.
        val c = client
        if (c == null) {
            Log.i("zalnemex-rcpt", "markChatRead $peer: offline, ponowi\u0119 po reconnect")
            return
        }
        scope.launch { deliverReadReceipts(peer, ids, c) }
    }

    /** Peer whose chat is on screen, set by the chat screen; null = none. */
    @Volatile var visibleChat: String? = null

    /** On every connect, sends the read receipts of the chat on screen through [markChatRead]. */
    internal suspend fun sendReceiptsForVisible() {
        connected.collect { on -> if (on) visibleChat?.let { markChatRead(it) } }
    }

    // ---- Grupy ----
    suspend fun createGroup(name: String, members: List<String>) {
        val gm = groupManager ?: return
        gm.create(name, members)
    }

    /** @see send — dla grupy odbiorcami są jej członkowie. */
    fun sendGroup(groupId: String, text: String, replyToId: String? = null) {
        val msgId = UUID.randomUUID().toString()
        val groupTtl = conversationTtl(groupId)
        appendGroupMessage(
            groupId,
            ChatMsg(true, str().youPrefix + text, System.currentTimeMillis(), msgId, true, replyToId = replyToId, ttlSeconds = groupTtl)
        )
        scope.launch { deliverGroupMessage(groupId, text, msgId, replyToId, ttl = groupTtl) }
    }

    /** Opuszcza grupę. */
    suspend fun leaveGroup(groupId: String) {
        val gm = groupManager ?: return
        gm.leave(groupId)
    }

    /** Wysyła nową nazwę grupy jej członkom. */
    fun renameGroup(groupId: String, name: String) {
        scope.launch { deliverGroupRename(groupId, name) }
    }

    fun addGroupMembers(groupId: String, members: List<String>) {
        scope.launch { addGroupMembersWork(groupId, members) }
    }

    fun removeGroupMember(groupId: String, phone: String) {
        scope.launch { removeGroupMemberWork(groupId, phone) }
    }

    fun setGroupAdmin(groupId: String, phone: String, admin: Boolean) {
        scope.launch { setGroupAdminWork(groupId, phone, admin) }
    }

    fun groupInviteCode(groupId: String): String? = groupManager?.inviteCode(groupId)

    fun joinGroupByCode(code: String): Boolean {
        val gm = groupManager ?: return false
        val info = gm.parseInvite(code) ?: return false
        scope.launch { joinGroupByCodeWork(info) }
        // Returning true only means the code parsed and the request was queued; the join itself is
        // not confirmed yet.
        alert.value = str().joinRequestSent(info.name)
        return true
    }

    fun approveJoinRequest(req: IncomingJoinRequest) {
        // The request is dropped from the pending list before the network work runs, so the prompt
        // disappears at once whatever the outcome; a request matches on sender and group together.
        pendingJoinRequests.update { list ->
            list.filterNot { it.from == req.from && it.groupId == req.groupId }
        }
        scope.launch { approveJoinRequestWork(req) }
    }

    fun rejectJoinRequest(req: IncomingJoinRequest) {
        pendingJoinRequests.update { list ->
            list.filterNot { it.from == req.from && it.groupId == req.groupId }
        }
        scope.launch { rejectJoinRequestWork(req) }
    }

    internal fun attachLabel(a: AttachInfo): String = when {
        a.isImage -> str().attachPhoto
        a.isAudio -> str().attachVoice
        else -> str().attachFile(a.name)
    }

    private fun mapFor(isGroup: Boolean) = if (isGroup) groupMessages else messages

    private fun persistFor(isGroup: Boolean) {
        if (isGroup) persistGroupMessages() else persistMessages()
    }

    /** Replaces one message of [convId] (1:1 peer or groupId) then persists. */
    internal fun updateChatMsg(
        convId: String, id: String, isGroup: Boolean,
        transform: (ChatMsg) -> ChatMsg,
    ) {
        mapFor(isGroup).update { m ->
            m[convId]?.let { list -> m + (convId to list.map { if (it.id == id) transform(it) else it }) } ?: m
        }
        persistFor(isGroup)
    }

    internal fun updateAttachment(convId: String, id: String, isGroup: Boolean, transform: (AttachInfo) -> AttachInfo) =
        updateChatMsg(convId, id, isGroup) { it.attachment?.let { a -> it.copy(attachment = transform(a)) } ?: it }

    /** Caches raw bytes in the attachments directory, returns the absolute path. */
    internal fun cacheAttachment(name: String, bytes: ByteArray): String {
        // Characters outside A-Z, a-z, 0-9, '.', '_', '-' become '_', and only the last 48 are
        // kept so the extension survives; e.g. "my photo.jpg" becomes "my_photo.jpg".
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(48).ifBlank { "plik" }
        // The millisecond prefix keeps two caches of the same name from overwriting each other,
        // unless both land in the same millisecond.
        val f = File(attachmentsDir, "${System.currentTimeMillis()}_$safe")
        f.writeBytes(bytes)
        return f.absolutePath
    }

    /** Encrypts with [key] and uploads a fresh blob; returns (blobId, token). */
    internal suspend fun uploadEncrypted(key: ByteArray, bytes: ByteArray): Pair<String, String> {
        // Unlike the other paths this throws when offline, so callers must catch the failure.
        val c = client ?: error("offline")
        val enc = BlobCrypto.encrypt(key, bytes)
        // The reservation is sized by the encrypted length, which can differ from the plaintext
        // size.
        val rserv = c.reserveBlob(enc.size.toLong())
        c.uploadBlob(rserv.blobId, rserv.token, enc)
        return rserv.blobId to rserv.token
    }

    fun sendAttachment(
        peer: String,
        bytes: ByteArray,
        mime: String,
        name: String,
        thumb: ByteArray? = null,
        durationMs: Int = 0,
    ) {
        // Limit is 100 MiB (104,857,600 bytes); larger files are rejected before any key, cache
        // file or message is created.
        if (bytes.size > MAX_ATTACHMENT_SIZE) { alert.value = str().fileTooLarge; return }
        val id = UUID.randomUUID().toString()
        val ttlSec = conversationTtl(peer)
        val key = BlobCrypto.newKey()
        val path = cacheAttachment(name, bytes)
        val info = AttachInfo(
            mime = mime, name = name, size = bytes.size.toLong(), blobId = "", token = "",
            key = key, thumb = thumb, durationMs = durationMs, localPath = path,
        )
        // The message is shown at once with empty blobId and token; sendAttachmentWork fills them
        // in after the upload, using the same id and key.
        appendMessage(
            peer,
            ChatMsg(
                fromMe = true, text = attachLabel(info), at = System.currentTimeMillis(),
                id = id, pending = true,
                ttlSeconds = ttlSec,
                attachment = info,
            ),
        )
        scope.launch { sendAttachmentWork(key, bytes, peer, id, mime, name, thumb, durationMs, ttlSec) }
    }

    fun forwardAttachment(peer: String, att: AttachInfo) {
        scope.launch { forwardAttachmentWork(att, peer) }
    }

    /** Original plaintext, from the local cache or by fetching the encrypted
     *  blob from the node and decrypting. Null if it can't be read or
     *  downloaded, or when offline. */
    internal suspend fun readOrDownloadAttachment(att: AttachInfo): ByteArray? {
        // A cached local copy wins over the network; if the file is gone or unreadable the result
        // is null and the blob is not fetched as a fallback.
        att.localPath?.let { p -> return try { File(p).readBytes() } catch (e: Throwable) { null } }
        // An empty blobId marks an attachment whose upload has not finished yet, so there is
        // nothing remote to fetch.
        if (att.blobId.isEmpty()) return null
        val c = client ?: return null
        val enc = try { c.downloadBlob(att.blobId, att.token) } catch (e: Throwable) { null } ?: return null
        return BlobCrypto.decrypt(att.key, enc)
    }

    fun sendGroupAttachment(
        groupId: String,
        bytes: ByteArray,
        mime: String,
        name: String,
        thumb: ByteArray? = null,
        durationMs: Int = 0,
    ) {
        if (bytes.size > MAX_ATTACHMENT_SIZE) { alert.value = str().fileTooLarge; return }
        val id = UUID.randomUUID().toString()
        val ttlSec = conversationTtl(groupId)
        val key = BlobCrypto.newKey()
        val path = cacheAttachment(name, bytes)
        val info = AttachInfo(
            mime = mime, name = name, size = bytes.size.toLong(), blobId = "", token = "",
            key = key, thumb = thumb, durationMs = durationMs, localPath = path,
        )
        appendGroupMessage(
            groupId,
            ChatMsg(
                fromMe = true, text = str().youPrefix + attachLabel(info),
                at = System.currentTimeMillis(), id = id, pending = true,
                ttlSeconds = ttlSec, attachment = info,
            ),
        )
        scope.launch { sendGroupAttachmentWork(key, bytes, groupId, mime, name, thumb, durationMs, id, ttlSec) }
    }

    fun downloadAttachment(convId: String, id: String, isGroup: Boolean) {
        val msg = mapFor(isGroup).value[convId]?.firstOrNull { it.id == id } ?: return
        val att = msg.attachment ?: return
        // Skip if this message's attachment is already being downloaded.
        if (att.localPath == null && att.blobId.isNotEmpty() && id !in downloading.value) {
            downloading.update { set -> set + id }
            scope.launch { downloadAttachmentWork(att, convId, id, isGroup) }
        }
    }

    fun startGroupCall(groupId: String, withVideo: Boolean = false) {
        scope.launch { startGroupCallWork(groupId, withVideo) }
    }

    fun acceptGroupCall() {
        val inv = incomingGroupCall.value ?: return
        // Cleared first, so a second accept tap finds nothing and returns without launching a
        // second join.
        incomingGroupCall.value = null
        scope.launch { acceptGroupCallWork(inv) }
    }

    fun rejectGroupCall() {
        val inv = incomingGroupCall.value
        incomingGroupCall.value = null
        // A declined entry is logged only when call history is on and an invite was actually
        // pending.
        if (inv != null && saveCallHistory.value) {
            appendGroupMessage(
                inv.groupId,
                ChatMsg(
                    fromMe = false, text = "",
                    at = System.currentTimeMillis(),
                    call = CallEvent(video = false, outgoing = false, durationSec = 0, missed = true),
                ),
            )
        }
    }

    internal fun onGroupInvite(invite: IncomingGroupCall) {
        // Rozpocznij liczenie czasu grupowego zaproszenia
        ongoingGroupCalls.value = ongoingGroupCalls.value +
                (invite.groupId to OngoingGroupCall(
                    groupId = invite.groupId,
                    callUuid = invite.callUuid,
                    startTime = ongoingGroupCalls.value[invite.groupId]?.takeIf { it.callUuid.contentEquals(invite.callUuid) }
                        ?.startTime ?: System.currentTimeMillis(),
                    lastSeen = System.currentTimeMillis(),
                ))
        // An invite for the call we are already in only refreshes the ongoing-call entry above; it
        // must not raise a ringing prompt for our own call.
        if (activeGroupCall.value?.callUuid?.contentEquals(invite.callUuid) == true) return
        // Heartbeat: głos rozmowy grupowej bez dzwonka — baner „dołącz"
        if (!invite.heartbeat) incomingGroupCall.value = invite
    }

    /** Dołącz do trwającej rozmowy grupowej. */
    fun joinOngoingGroupCall(groupId: String) {
        val ongoing = ongoingGroupCalls.value[groupId] ?: return
        scope.launch { joinOngoingGroupCallWork(ongoing, groupId) }
    }

    fun addToGroupCall(phone: String) {
        val active = activeGroupCall.value ?: return
        scope.launch { addToGroupCallWork(active, phone) }
    }


    fun groupCallCandidates(): List<String> {
        val call = activeGroupCall.value ?: return emptyList()
        val me = config.value?.phone
        val inCall = call.joinedPeers()
        val allMembers = groupManager?.snapshot(call.groupId)?.members ?: emptyList()
        // Members still to invite: the group's members minus ourselves and anyone already joined;
        // with no group snapshot, empty.
        return allMembers.filter { it != me && !inCall.contains(it) }
    }

    fun endGroupCall() {
        val call = activeGroupCall.value ?: return
        // The call is logged before activeGroupCall is cleared; leaving runs last, on the
        // scope, because it may suspend.
        flashCallEnded()
        logAnsweredGroupCall()
        activeGroupCall.value = null
        groupAudio?.stop()
        groupAudio = null
        stopGroupVideo()
        callJobsGroup.forEach { it.cancel() }
        callJobsGroup = emptyList()
        // Uses the captured call, since activeGroupCall is already null by now.
        endGroupCall(call)
    }

    private fun stopGroupVideo() {
        groupVideoEngine?.stop()
        groupVideoEngine = null
        groupCameraOn.value = false
        groupVideoSenders.value = emptyList()
        groupLocalSurface = null
    }

    /** Stops whichever 1:1 or group call is active, with its audio and video engines. */
    private fun stopAnyActiveCall() {
        // The other side of a replaced call is told it ended.
        activeCall.value?.let { endCall(it) }
        activeGroupCall.value?.let { endGroupCall(it) }
        // Replacing a call still on screen ends it, so log it first.
        logAnsweredCall()
        // Both loggers clear their pending entry first, so a call is logged at most once even if
        // stop runs twice.
        logAnsweredGroupCall()
        audioEngine?.stop(); audioEngine = null
        groupAudio?.stop(); groupAudio = null
        stopVideo(); stopGroupVideo()
        callJobs1to1.forEach { it.cancel() }; callJobs1to1 = emptyList()
        callJobsGroup.forEach { it.cancel() }; callJobsGroup = emptyList()
        // Clearing both flows last means observers never see a call whose engines are already gone
        // still marked active.
        activeCall.value = null
        activeGroupCall.value = null
        callStatsNerd.value = emptyList()
    }

    /** Rows that both calls can show (audio/video/route/E2E/relay) use the same
     * labels as [buildNerdStats1to1]; rows only a group call has (active speakers,
     * video senders) live only here. */
    internal fun buildNerdStatsGroup(call: ActiveGroupCall): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val s = str()
        out.add(s.statEncryption to s.e2eGroupValue)
        out.add(s.statActiveSpeakers to call.activeSpeakers.toString())
        out.add(s.statAudioCodec to "Opus · 48 kHz mono · ~32 kbps")
        out.add(s.statAudioFrames to "${call.sentFrames} / ${call.receivedFrames}")
        // Video rows only when the local camera is on or someone is sending video.
        if (groupCameraOn.value || groupVideoSenders.value.isNotEmpty()) {
            out.add(s.statVideoCodec to "H.264/AVC · 640×480 · ~15 fps · ~500 kbps")
            out.add(s.statVideoSenders to groupVideoSenders.value.size.toString())
        }
        out.add(s.statAudioOut to if (speakerOn.value) s.audioSpeaker else s.statEarpieceBt)
        out.add(s.statRelay to "$SERVER_HOST:$UDP_PORT · relay-SFU")
        return out
    }

    /** See [buildNerdStatsGroup] for the rows both builders share. */
    internal fun buildNerdStats1to1(call: ActiveCall): List<Pair<String, String>> {
        val hasVideo = localCameraOn.value || remoteVideoOn.value
        val out = mutableListOf<Pair<String, String>>()
        val s = str()
        out.add(s.statEncryption to if (call.postQuantum) s.e2ePqValue else s.e2eClassicValue)
        out.add(s.statSas to call.fingerprint)
        // Falls back to 32 kbps when no audio engine exists; the value is shown in kbps, e.g.
        // 24_000 gives 24.
        val bpsE = (audioEngine?.targetBitrate() ?: 32_000) / 1000
        out.add(s.statAudioCodec to "Opus · 48 kHz mono · ~$bpsE kbps VBR · 20 ms")
        out.add(s.statAudioFrames to "${call.sentFrames} / ${call.receivedFrames}")
        out.add(s.statAudioLost to (audioEngine?.concealed ?: 0).toString())
        out.add(s.statAudioRecovered to (audioEngine?.recovered ?: 0).toString())
        if (hasVideo) {
            out.add(s.statVideoCodec to "H.264/AVC · 640×480 · ~20 fps · ~700 kbps")
            out.add(s.statVideoFrames to "${call.sentVideoFrames} / ${call.receivedVideoFrames}")
            out.add(s.statRemoteVideo to
                if (remoteVideoOn.value) "%.2f:1".format(remoteVideoAspect.value) else s.statDisabled)
            out.add(s.statLocalCamera to if (localCameraOn.value) s.statOn else s.statOff)
        }
        out.add(s.statAudioOut to (audioEngine?.currentRoute() ?: "—"))
        out.add(s.statRelay to "$SERVER_HOST:$UDP_PORT · relay-SFU (${s.relayNoContentParen})")
        return out
    }

    private fun stopVideo() {
        videoEngine?.stop()
        videoEngine = null
        localCameraOn.value = false
        remoteVideoOn.value = false
        // Resets to the 0.75 default so the next call does not inherit the last peer's aspect.
        remoteVideoAspect.value = 0.75f
        localVideoSurface = null
        remoteVideoSurface = null
    }

    // ----- Group calls -------------------------------------------------------

    internal fun beginGroupCall(call: ActiveGroupCall, outgoing: Boolean = false) {
        // Any earlier 1:1 or group call is logged and torn down before the new one takes over the
        // shared state.
        stopAnyActiveCall()
        speakerOn.value = false
        micMuted.value = false
        callStats.value = 0 to 0
        // Recorded before the call is published so that ending it can log its duration.
        pendingGroupCall = PendingGroupCall(call.groupId, outgoing, System.currentTimeMillis())
        activeGroupCall.value = call
        groupAudio = GroupAudioEngine(call, appContext).also { it.start(scope) }
        val groupVideo = GroupVideoEngine(call, appContext).also {
            // Hands over a surface the UI may have set before the engine existed; the stored
            // surface outlives engine restarts only until stopAnyActiveCall clears it.
            it.setLocalSurface(groupLocalSurface)
            it.start(scope)
        }
        groupVideoEngine = groupVideo
        // Call stats, and the list of members currently sending video
        callJobsGroup = listOf(
            scope.launch { pollCallStats(call) },
            scope.launch { collectVideoSenders(groupVideo) },
        )
    }

    fun toggleGroupCamera() {
        val ev = groupVideoEngine ?: return
        // The flag is updated only after the engine call returns; with no engine the toggle does
        // nothing.
        if (groupCameraOn.value) { ev.stopCamera(); groupCameraOn.value = false }
        else { ev.startCamera(); groupCameraOn.value = true }
    }

    fun switchGroupCameraFacing() {
        groupVideoEngine?.switchCamera()
    }

    fun setGroupLocalVideoSurface(surface: Surface?) {
        groupLocalSurface = surface
        groupVideoEngine?.setLocalSurface(surface)
    }

    fun setGroupRemoteVideoSurface(senderId: Int, surface: Surface?) {
        groupVideoEngine?.setRemoteSurface(senderId, surface)
    }

    /** Label for a video tile: the contact name, else the phone, else the generic participant label. */
    fun groupVideoLabel(senderId: Int): String {
        // Falls back to the generic participant label when there is no engine or no label for the
        // sender.
        val phone = groupVideoEngine?.labelFor(senderId) ?: return str().participant
        return contactName(phone) ?: phone
    }

    // ----- Group chat --------------------------------------------------------

    internal fun short_(phone: String) = phone.takeLast(4)


    internal fun mentionsMe(text: String): Boolean {
        val me = config.value?.phone ?: return false
        val low = text.lowercase()
        // The broadcast mentions match regardless of case, while personal mentions below match the
        // text as written.
        if (low.contains("@wszyscy") || low.contains("@all")) return true
        // Matches both the four-digit short form and the full number; with no configured phone
        // nothing counts as a mention.
        return text.contains("@${short_(me)}") || text.contains("@$me")
    }

    internal fun appendGroupMessage(groupId: String, msg: ChatMsg) {
        messages@ do {
            val old = groupMessages.value
            val prev = old[groupId].orEmpty()
            // Retries until the swap lands, so a concurrent writer's change is not overwritten;
            // each group keeps only its last 500 messages, e.g. a 501st message drops the oldest
            // one.
            if (groupMessages.compareAndSet(old, old + (groupId to (prev + msg).takeLast(500)))) break@messages
        } while (true)
        persistGroupMessages()
        // Wakes the pruning loop only for messages that will expire; the buffer of one lets
        // tryEmit succeed without suspending even when nobody is collecting yet.
        if (msg.ttlSeconds > 0) pruneWake.tryEmit(Unit)
    }

    /** Usuwa wiadomości, których TTL wygasł. Zwraca true, gdy zostały jeszcze
     * jakieś wiadomości z TTL. */
    internal fun pruneExpired(): Boolean {
        val now = System.currentTimeMillis()
        // A message expires once now reaches its timestamp plus the TTL in milliseconds, e.g.
        // at=10_000 with ttlSeconds=5 is gone from 15_000 on; a TTL of zero or less never expires.
        fun gone(m: ChatMsg) = m.ttlSeconds > 0 && now >= m.at + m.ttlSeconds * 1000L
        val p1 = messages.value.mapValues { (_, msgs) -> msgs.filterNot(::gone) }
        // Persists only when something was actually removed, so an idle prune writes nothing.
        if (p1 != messages.value) { messages.value = p1; persistMessages() }
        val p2 = groupMessages.value.mapValues { (_, msgs) -> msgs.filterNot(::gone) }
        if (p2 != groupMessages.value) { groupMessages.value = p2; persistGroupMessages() }
        // The result tells the caller whether another prune will be needed, counting only messages
        // still carrying a TTL.
        return p1.values.any { it.any { m -> m.ttlSeconds > 0 } } ||
            p2.values.any { it.any { m -> m.ttlSeconds > 0 } }
    }

    internal fun findGroupMessageGroup(id: String): String? {
        return groupMessages.value.entries.firstOrNull { (_, msgs) ->
            msgs.any { it.fromMe && it.id == id }
        }?.key
    }

    internal fun markGroupDelivered(groupId: String, id: String) {
        do {
            val old = groupMessages.value
            // An unknown group leaves the map untouched but still persists.
            val msgs = old[groupId] ?: break
            val updated = msgs.map { if (it.fromMe && it.id == id) it.copy(delivered = true) else it }
            // Same compare-and-set retry as appending, so a message arriving meanwhile is not
            // lost.
            if (groupMessages.compareAndSet(old, old + (groupId to updated))) break
        } while (true)
        persistGroupMessages()
    }

    // ----- Call-event entries in the chat history -----

    /** The 1:1 call currently on screen and since when, so it can be logged as an
     * inline chat entry (duration) when it ends. */
    @Volatile private var pendingCall: PendingCall? = null

    /** Logs the call that is on screen being replaced/ended as a chat inline
     * entry with its duration. No-op when call history saving is off. */
    private fun logAnsweredCall() {
        val pc = pendingCall ?: return
        // Cleared before the history check, so with saving off the call is dropped rather than
        // logged later.
        pendingCall = null
        if (!saveCallHistory.value) return
        // Seconds since the call went on screen, never negative even if the clock moved back.
        val dur = ((System.currentTimeMillis() - pc.startedAt) / 1000).toInt().coerceAtLeast(0)
        appendMessage(pc.peer, ChatMsg(
            fromMe = pc.outgoing, text = "", at = System.currentTimeMillis(),
            call = CallEvent(pc.video, pc.outgoing, dur, missed = false),
        ))
    }

    /** Logs an incoming call that was never answered as a missed-call entry
     * in the caller's chat. */
    private fun logMissedIncoming(peer: String, video: Boolean) {
        if (!saveCallHistory.value) return
        appendMessage(peer, ChatMsg(
            fromMe = false, text = "", at = System.currentTimeMillis(),
            call = CallEvent(video, false, 0, missed = true),
        ))
    }


    /** The in-flight outgoing call flow — cancellable by hanging up while it still
     * rings (the call isn't active yet, so [endCall] alone can't stop it). */
    private var outgoingJob: Job? = null
    private fun logAnsweredGroupCall() {
        val p = pendingGroupCall ?: return
        pendingGroupCall = null
        // The pending record is cleared even when history is disabled, so it can't leak into the
        // next call.
        if (!saveCallHistory.value) return
        // Clock skew could make the elapsed time negative, so it is clamped to 0. For example, 125
        // 400 ms elapsed gives 125 s.
        val durationSec = ((System.currentTimeMillis() - p.startedAt) / 1000).toInt().coerceAtLeast(0)
        // A group call counts as video if our camera is on or anyone is sending video at log time.
        val video = groupCameraOn.value || groupVideoSenders.value.isNotEmpty()
        appendGroupMessage(p.groupId, ChatMsg(fromMe = p.outgoing, text = "", at = System.currentTimeMillis(),
            call = CallEvent(video, p.outgoing, durationSec, false)))
    }

    fun startCall(peer: String, audio: Boolean, video: Boolean = false) {
        // Only one 1:1 call at a time. A second dial while one is ringing or connected is dropped
        // silently.
        if (outgoingCall.value != null || activeCall.value != null) return
        outgoingCall.value = peer
        outgoingVideo.value = video
        // Video calls dial on the loudspeaker, audio-only ones on the earpiece.
        // The in-call toggle takes over from here.
        speakerOn.value = video
        micMuted.value = false
        // Play the dialing tone while the call rings.
        DialAudio.start(appContext, video)
        outgoingJob = scope.launch { startCallWork(peer, video, audio) }
    }

    /** Hang up a call that's still ringing — no one answered yet. */
    fun cancelOutgoingCall() {
        val job = outgoingJob
        outgoingJob = null
        outgoingCall.value = null
        // The job is cancelled from a coroutine rather than inline, so the caller never waits on
        // it. The job handle and outgoingCall are cleared first, so a new startCall is not blocked
        // while the old flow unwinds.
        scope.launch { cancelOutgoingCall(job) }
    }

    fun acceptCall(audio: Boolean, video: Boolean = false) {
        val call = incomingCall.value ?: return
        incomingCall.value = null
        // Launched, like startCall, so answering never runs on the Main thread.
        scope.launch { acceptCall(call, video, audio) }
    }

    fun rejectCall() {
        val call = incomingCall.value ?: return
        incomingCall.value = null
        // Declined before we ever connected → a missed call from the caller.
        logMissedIncoming(call.from, call.offer.video)
        // Delivering the reject goes off-thread.
        scope.launch { rejectCall(call) }
    }

    /** Flash "call ended" over the chat view, then clear. */
    private fun flashCallEnded() {
        // Re-flashing restarts the 1.5 s timer. Without the cancel, an older timer could hide a
        // newer banner early.
        callEndedFlashJob?.cancel()
        callEndedFlash.value = true
        callEndedFlashJob = scope.launch { clearCallEndedFlash() }
    }

    fun endCall() {
        // With no active call this is a no-op, so nothing is logged twice after a remote end or a
        // loss.
        val call = activeCall.value ?: return
        logAnsweredCall()
        flashCallEnded()
        activeCall.value = null
        audioEngine?.stop()
        audioEngine = null
        stopVideo()
        callJobs1to1.forEach { it.cancel() }
        callJobs1to1 = emptyList()
        // The hangup is sent after local teardown and off the caller's thread. The call object is
        // captured before activeCall is cleared.
        endCall(call)
    }

    /** The peer vanished without hanging up (killed/crashed/out of range) —
     * tear down like ending, but with "Call dropped". Guarded by
     * identity so a LATER call never gets clobbered by a stale signal. */
    internal fun onPeerLost(call: ActiveCall) {
        // This is a reference-identity check, not equality. A late loss report for a finished call
        // must not tear down the call that replaced it.
        if (activeCall.value !== call) return
        alert.value = str().callDropped
        logAnsweredCall()
        activeCall.value = null
        audioEngine?.stop()
        audioEngine = null
        stopVideo()
        callJobs1to1.forEach { it.cancel() }
        callJobs1to1 = emptyList()
        scope.launch { onPeerLostHangup(call) }
    }

    /** The peer ended the call, either while it was still ringing or after it was answered. */
    internal fun onCallEndedRemotely(uuid: ByteArray) {
        // Ringing call dropped before we answered → missed (peer name from the ring).
        incomingCall.value?.let {
            // The UUID must match, so an end signal for some other call leaves the ringing one
            // alone.
            if (it.offer.callUuid.contentEquals(uuid)) {
                logMissedIncoming(it.from, it.offer.video)
                incomingCall.value = null
            }
        }
        // Active call ended (we were already in it).
        activeCall.value?.let {
            // This path does no hangup and no "call ended" flash: the peer already ended the call,
            // unlike in endCall.
            if (it.callUuid.contentEquals(uuid)) {
                logAnsweredCall()
                activeCall.value = null
                audioEngine?.stop()
                audioEngine = null
                stopVideo()
                callJobs1to1.forEach { j -> j.cancel() }
                callJobs1to1 = emptyList()
            }
        }
    }

    fun toggleSpeaker() {
        // The flag flips even when no engine exists yet, so the next engine picks it up.
        val on = !speakerOn.value
        speakerOn.value = on
        val eng = audioEngine
        // The 1:1 engine wins over the group engine. Only when neither exists does the toggle
        // reach the dial tone.
        when {
            eng != null -> eng.setSpeakerphone(on)        // 1:1 in progress
            groupAudio != null -> groupAudio?.setSpeakerphone(on) // group call
            else -> DialAudio.setSpeaker(on)              // 1:1 still dialing
        }
    }

    /** Mute/unmute the microphone for whichever call is live (1:1 or group).
     *  Both engines take it up/down on the fly; the state carries over to the
     *  next engine if the call is still connecting. */
    fun toggleMute() {
        val next = !micMuted.value
        micMuted.value = next
        audioEngine?.setMuted(next)
        groupAudio?.muted = next
    }

    /**
     * The call screen observes activeCall. pendingCall must be set before it, so an immediate end
     * still has a start time to log.
     */
    internal fun beginCall(call: ActiveCall, enableMic: Boolean, enableCam: Boolean = false, outgoing: Boolean = false, sendPings: Boolean = false) {
        // Tear down anything still running before this call takes over.
        stopAnyActiveCall()
        // Stop the ringing/dialing loop so the call audio owns the output route.
        DialAudio.stop()
        // Start THIS call's stats from zero.
        callStats.value = 0 to 0
        // Remember the call's start so its duration is known when it's logged.
        pendingCall = PendingCall(call.peer, enableCam, outgoing, System.currentTimeMillis())
        activeCall.value = call // drives the call screen (video)
        val engineJobs = mutableListOf<Job>()
        if (enableMic) {
            audioEngine = AudioCallEngine(call, appContext).also {
                it.start(scope)
                // A fresh engine takes the current speaker and mute state, so toggles made while
                // dialing or connecting carry over.
                it.setSpeakerphone(speakerOn.value)
                it.setMuted(micMuted.value)
            }
        } else {
            // No audio engine for this call.
            if (sendPings) engineJobs += scope.launch { sendTestPings(call) }
        }
        // Watch the connection for an un-hung-up drop ("Call dropped").
        engineJobs += scope.launch { monitorCall(call) }
        // All jobs are stored together so every end path can cancel them as one list.
        callJobs1to1 = engineJobs
        // Enabling the camera here also switches audio to the speaker, unless Bluetooth is
        // present.
        if (enableCam) enableCamera()
    }

    private fun ensureVideoEngine(): VideoCallEngine? {
        val call = activeCall.value ?: return null
        // The engine is reused if it already exists, so a repeated start signal or camera enable
        // never builds a second one.
        videoEngine?.let { return it }
        return VideoCallEngine(call, appContext).also {
            // Surfaces can arrive before the engine exists. They are cached in the volatile fields
            // and applied here.
            it.setLocalSurface(localVideoSurface)
            it.setRemoteSurface(remoteVideoSurface)
            it.setOnAspect { aspect -> remoteVideoAspect.value = aspect }
            it.start(scope)
            videoEngine = it
        }
    }

    /** Turn the outgoing camera on mid-call and tell the peer. */
    fun enableCamera() {
        val call = activeCall.value ?: return
        val eng = ensureVideoEngine() ?: return
        eng.startCamera()
        // Zoom resets to 1.0 whenever the camera starts, matching a freshly started camera.
        videoZoom.value = 1f
        localCameraOn.value = true
        routeAudioForVideo()
        enableCamera(call)
    }

    /** A call carrying video puts its audio on the loudspeaker — the
     *  least-awkward default (face-to-face) — UNLESS a Bluetooth headset is
     *  connected. */
    private fun routeAudioForVideo() {
        // With no audio engine, hasBluetooth is treated as false, so the speaker is chosen.
        val speaker = !(audioEngine?.hasBluetooth() ?: false)
        speakerOn.value = speaker
        audioEngine?.setSpeakerphone(speaker)
    }

    /** Turn the outgoing camera off mid-call — DO NOT hang up. */
    fun disableCamera() {
        val call = activeCall.value ?: return
        videoEngine?.stopCamera()
        localCameraOn.value = false
        scope.launch { disableCamera(call) }
        maybeTeardownVideo()
    }

    /** Camera button: toggle our outgoing video. */
    fun toggleCamera() {
        if (localCameraOn.value) disableCamera() else enableCamera()
    }

    /** Swap front/back mid-stream. */
    fun switchCameraFacing() { videoEngine?.switchCamera(); videoZoom.value = 1f }

    /** Software zoom: crop the frames to a centered 1/ratio window. */
    fun setVideoZoom(ratio: Float) { videoEngine?.setZoom(ratio)?.let { videoZoom.value = it } }

    fun setLocalVideoSurface(surface: Surface?) {
        localVideoSurface = surface
        videoEngine?.setLocalSurface(surface)
    }

    fun setRemoteVideoSurface(surface: Surface?) {
        remoteVideoSurface = surface
        videoEngine?.setRemoteSurface(surface)
    }

    /** The peer toggled their camera → (re)start/stop the receive decoder.
     * Turning on routes audio for video; turning off releases the video stack
     * once our camera is off too. Stale signals (a prior call's late packets)
     * are ignored by UUID. */
    internal fun onVideoSignal(sig: VideoSignal) {
        val call = activeCall.value ?: return
        // Late packets from a previous call carry a different UUID and are dropped.
        if (!call.callUuid.contentEquals(sig.callUuid)) return
        if (sig.start) {
            // Bring up the receive decoder (harmless if already running).
            ensureVideoEngine()
            remoteVideoOn.value = true
            routeAudioForVideo()
        } else {
            remoteVideoOn.value = false
            maybeTeardownVideo()
        }
    }

    /** Release the whole video stack once BOTH directions are off. */
    private fun maybeTeardownVideo() {
        // The video stack is released only when both directions are off. Turning off our camera
        // keeps the peer's stream decoding.
        if (!localCameraOn.value && !remoteVideoOn.value) {
            videoEngine?.stop(); videoEngine = null
            // Video's over — put audio back in the earpiece, like any voice call.
            speakerOn.value = false
            audioEngine?.setSpeakerphone(false)
        }
    }


    /** Search every conversation (1:1 + group) for [query], newest first, capped. */
    fun search(query: String): List<SearchHit> {
        val q = query.trim()
        /**
         * A blank or whitespace-only query returns nothing rather than matching every message.
         */
        if (q.isBlank()) return emptyList()
        val hits = mutableListOf<SearchHit>()
        for ((peer, msgs) in messages.value) {
            for (m in msgs) if (m.text.contains(q, ignoreCase = true))
                hits += SearchHit(peer, false, contactName(peer) ?: peer, m.text, m.at)
        }
        val names = groups.value.associate { it.groupId to it.name }
        for ((gid, msgs) in groupMessages.value) {
            for (m in msgs) if (m.text.contains(q, ignoreCase = true))
                // A group with no known name falls back to the default group title.
                hits += SearchHit(gid, true, names[gid] ?: str().groupDefaultName, m.text, m.at)
        }
        /**
         * The 60 newest hits are kept across both 1:1 and group conversations.
         */
        return hits.sortedByDescending { it.at }.take(60)
    }

    /** Canonical E.164-ish form: whitespace/dashes/parens stripped, a leading
     *  "00" turned into "+", and BARE digits (no "+") treated as a Polish national
     *  number — prepend "+48" when they're exactly 9 digits. Anything else (already
     *  "+"-prefixed) just gets its separators stripped. */
    fun normalizePhone(raw: String): String {
        // Spaces, parentheses and dashes are stripped. For example, "(0048) 600-123-456" becomes
        // "0048600123456", then "+48600123456".
        var s = raw.trim().replace(Regex("[\\s()\\-]"), "")
        if (s.startsWith("00")) s = "+" + s.drop(2)
        if (!s.startsWith("+")) {
            val digits = s.filter(Char::isDigit)
            // Exactly 9 bare digits get "+48": "600123456" becomes "+48600123456". Any other
            // length just gets "+": "4915112345678" becomes "+4915112345678". Letters are
            // discarded.
            if (digits.length == 9) s = "+48$digits" else s = "+$digits"
        }
        return s
    }

    fun addContact(phone: String) {
        val p = normalizePhone(phone)
        // Empty or junk input normalizes to "+" or something short. Under 8 characters the input
        // is rejected with an alert and nothing is saved.
        if (p.length < 8) { alert.value = str().invalidPhone; return }
        // The list is kept sorted and free of duplicates, so re-adding a number changes nothing
        // except rewriting the file.
        val list = contacts.updateAndGet { (it + p).distinct().sorted() }
        // The whole list is written as CBOR on every add, so the file always matches the in-memory
        // state.
        secureWrite(contactsFile, cbor.encodeToByteArray(list))
    }


    /** Nazwa z książki adresowej dla numeru (PhoneLookup); null gdy brak uprawnienia lub wpisu. */
    fun contactName(phone: String): String? {
        // An empty cached string means the number was already looked up and has no entry, so it
        // returns null without querying the resolver again.
        contactNameCache[phone]?.let { return it.ifEmpty { null } }
        if (!::appContext.isInitialized) return null
        val ctx = appContext
        val granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)
        )
        // Query failures become null and are cached as "no entry"; only a granted READ_CONTACTS
        // clears the cache via onContactsPermissionResult.
        val name = runCatching {
            ctx.contentResolver.query(uri, arrayOf(
                ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        // Także brak wyniku trafia do cache (pusty string = sprawdzono, brak wpisu).
        contactNameCache[phone] = name ?: ""
        return name
    }

    /** Przeszukuje książkę adresową po nazwie lub numerze;
     * puste przy braku uprawnienia / wzorca. */
    fun searchPhoneBook(query: String): List<PhoneContact> {
        if (!::appContext.isInitialized) return emptyList()
        val ctx = appContext
        if (query.isBlank()) return emptyList()
        if (ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        val uri = Uri.withAppendedPath(
            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(query)
        )
        val out = mutableMapOf<String, PhoneContact>()
        runCatching {
            ctx.contentResolver.query(
                uri,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                ),
                null, null, null,
            )?.use { c ->
                val nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                // The size check runs before each advance, so at most 20 distinct normalised
                // numbers are collected and the cursor stops reading after that.
                while (c.moveToNext() && out.size < 20) {
                    val name = c.getString(nameIdx) ?: continue
                    val raw = c.getString(numIdx) ?: continue
                    val phone = normalizePhone(raw)
                    // Numbers shorter than 8 characters after normalisation are skipped;
                    // putIfAbsent keeps the first name seen when several rows share one number.
                    if (phone.length >= 8) out.putIfAbsent(phone, PhoneContact(name, phone))
                }
            }
        }
        return out.values.toList()
    }

    /** Wynik prośby o uprawnienie kontaktów; po przyznaniu zeruje cache nazw. */
    fun onContactsPermissionResult(granted: Boolean) {
        if (granted) {
            contactNameCache.clear()
            // The counter only ever grows, so each grant produces a new value that collectors see
            // even if granted twice.
            contactNamesRefresh.value = contactNamesRefresh.value + 1
        }
    }

    /** Sprawdza na serwerze, które numery są zarejestrowane — tylko
     * niesprawdzone. Wynik wpada do [registeredNumbers]. */
    fun checkRegistered(phones: List<String>) {
        // Numbers already in registeredCache, whether true or false, are not sent again;
        // duplicates and blanks are dropped before the request.
        val fresh = phones.filter { it.isNotBlank() && !registeredCache.containsKey(it) }.distinct()
        if (fresh.isEmpty()) return
        scope.launch { checkRegisteredWork(fresh) }
    }

    /** Sprawdza dostępność aktualizacji w tle. */
    fun checkForUpdates() {
        if (::appContext.isInitialized) Updater.check(appContext, scope)
    }

    /** Ręczne sprawdzenie aktualizacji. */
    fun checkForUpdatesManual() {
        if (::appContext.isInitialized) Updater.checkManual(appContext, scope)
    }

    /** Pobiera dostępną aktualizację. */
    fun downloadUpdate() {
        if (::appContext.isInitialized) Updater.download(appContext, scope)
    }

    /** Odrzuca propozycję aktualizacji. */
    fun dismissUpdate() {
        if (::appContext.isInitialized) Updater.dismiss(appContext)
    }

    /** Czy Zalnemex jest wyłączony z optymalizacji baterii. */
    fun isBatteryUnrestricted(): Boolean {
        if (!::appContext.isInitialized) return true
        val ctx = appContext
        // A null PowerManager or an uninitialised context reports "unrestricted", so callers never
        // prompt for an exemption they cannot check.
        val pm = ctx.getSystemService(PowerManager::class.java) ?: return true
        return pm.isIgnoringBatteryOptimizations(appContext.packageName)
    }

    /** Zapisuje endpoint push i przekazuje go dalej; pusty endpoint
     * oznacza wyrejestrowanie (plik endpointu jest usuwany). */
    fun onPushEndpoint(endpoint: String) {
        if (!::pushFile.isInitialized) return
        // A blank endpoint is stored as null and deletes the file, but the blank string is still
        // passed to registerPush to unregister on the server.
        pushEndpoint = endpoint.ifBlank { null }
        runCatching {
            if (endpoint.isBlank()) pushFile.delete()
            else atomicWrite(pushFile, endpoint.toByteArray())
        }
        scope.launch { registerPushEndpoint(endpoint) }
    }

    /** Budzenie przez push: przy zarejestrowanym koncie uruchamia serwis i klienta. */
    fun onPushWake(context: Context) {
        // init runs first because a push wake can arrive before anything else set up appContext
        // and config.
        init(context)
        if (config.value?.registered == true) {
            runCatching { ZalnemexService.start(appContext) }
            startClient()
            // tryEmit with a one-slot buffer never suspends; if a wake is already pending the
            // extra one is dropped.
            wakeFlow.tryEmit(Unit)
        }
    }

    /** Sieć się zmieniła — wymusza ponowne otwarcie połączenia klienta
     * i powiadamia menedżery rozmów. */
    fun onNetworkChanged() {
        // The reconnect is launched, so this returns immediately; call managers are notified
        // synchronously.
        client?.let { c -> scope.launch { onNetworkChanged(c) } }
        callManager?.onNetworkChanged()
        groupCallManager?.onNetworkChanged()
    }

    /** Systemowy ekran wyłączenia optymalizacji baterii dla Szepta. */
    fun requestBatteryExemption(context: Context) {
        val pkg = context.packageName
        val direct = Intent(
            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$pkg"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the direct per-package request cannot be started, the general exemption list is
        // opened; a failure there is ignored too.
        if (runCatching { context.startActivity(direct) }.isFailure) {
            // Fallback: ogólna lista wyłączeń, gdy intent bezpośredni niedostępny.
            runCatching {
                context.startActivity(
                    Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    /** Numer bezpieczeństwa dla rozmowy z peerem. */
    fun safetyNumber(peer: String): String? {
        val c = client ?: return null
        val theirs = c.peerIdentityKey(peer) ?: return null
        // Assumes config is loaded whenever a client exists; a null config throws here.
        return Fingerprint.safetyNumber(config.value!!.phone, c.myIdentityKey, peer, theirs)
    }

    fun myQrPayload(): String? =
        client?.let { Base64.encodeToString(FingerprintCardWire.encode(it.myCard()), Base64.NO_WRAP) }

    /** Skan QR drugiej osoby → werdykt. MATCH oznacza kontakt jako
     * zweryfikowany, MISMATCH zgłasza alert. */
    fun onScanned(base64: String, peer: String): ScanOutcome? {
        val c = client ?: return null
        // Bad Base64 or an undecodable card yields null instead of a verdict.
        val card = runCatching { FingerprintCardWire.decode(Base64.decode(base64, Base64.NO_WRAP)) }
            .getOrNull() ?: return null
        // The card is checked against the peer being verified and the identity key stored for
        // that number; a number without a stored key is passed as null.
        val verdict = Fingerprint.verifyScan(card, peer, c.peerIdentityKey(peer))
        when (verdict) {
            ScanVerdict.MATCH -> markVerified(card.phone)
            // A mismatch only raises an alert; the verified set is left unchanged.
            ScanVerdict.MISMATCH -> alert.value = str().scannedKeyMismatch(card.phone)
            ScanVerdict.WRONG_PERSON -> Unit
        }
        return ScanOutcome(card.phone, verdict)
    }

    fun markVerified(peer: String) {
        // updateAndGet applies the change atomically, and the returned set is what gets written,
        // so the file matches the in-memory state after this call.
        val set = verifiedContacts.updateAndGet { it + peer }
        secureWrite(verifiedFile, cbor.encodeToByteArray<Set<String>>(set))
    }

    fun unverify(peer: String) {
        val set = verifiedContacts.updateAndGet { it - peer }
        secureWrite(verifiedFile, cbor.encodeToByteArray<Set<String>>(set))
    }

    fun dismissAlert() { alert.value = null }

    internal suspend fun enqueue(entry: OutboxEntry) {
        outboxMutex.withLock {
            // The add and the full rewrite share one lock so concurrent enqueues cannot write an
            // older snapshot over a newer one.
            outbox.add(entry)
            secureWrite(outboxFile, cbor.encodeToByteArray<List<OutboxEntry>>(outbox.toList()))
        }
    }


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


    /** Uzupełnia pulę OPK, gdy serwer zgłosi <10. */
    internal suspend fun replenishOpks() {
        val c = client ?: return
        val keys = localKeys ?: return
        val remaining = c.opkCount() ?: return
        // Refills up to 20 keys; e.g. with 4 remaining the server reported, 16 new ones are
        // generated.
        if (remaining >= OPK_LOW_WATER) return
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
        // Wakes the pruning side so the new expiring message is counted; the one-slot buffer lets
        // tryEmit succeed without suspending.
        if (msg.ttlSeconds > 0) pruneWake.tryEmit(Unit)
    }

    internal fun persistMessages() {
        // Each call launches its own write, and persistMutex serializes them; the saved state is read
        // inside the lock, so a later write carries the newer state.
        scope.launch { writeMessagesFile() }
    }

    private fun persistGroupMessages() {
        scope.launch { writeGroupMessagesFile() }
    }

    private fun saveConfig(cfg: AppConfig) {
        // The in-memory value is updated before the file write, so observers see the new config
        // even if the write throws.
        config.value = cfg
        secureWrite(configFile, cbor.encodeToByteArray(AppConfig.serializer(), cfg))
    }



    /** Notification about a new message. */
    data class MsgNotif(val convId: String, val title: String, val preview: String, val group: Boolean)

    /** Pending call with a peer. */
    private data class PendingCall(val peer: String, val video: Boolean, val outgoing: Boolean, val startedAt: Long)

    /** Pending call in a group. */
    private data class PendingGroupCall(val groupId: String, val outgoing: Boolean, val startedAt: Long)

    /**
     * A search result pointing into one conversation; isGroup tells whether convId is a group id
     * or a peer id, matching the keys of groupMessages or messages.
     */
    class SearchHit(val convId: String, val isGroup: Boolean, val title: String, val snippet: String, val at: Long)

    /** One phone-book contact: a name and a number. */
    data class PhoneContact(val name: String, val number: String)

    /**
     * Thrown when registration needs the lock; salt carries the bytes the caller needs to answer
     * it, so it must be kept with the exception rather than dropped.
     */
    class RegLockRequiredException(val salt: ByteArray) : Exception("registration lock")

    /** Result of a scan for a peer. */
    class ScanOutcome(val peer: String, val verdict: ScanVerdict)

}
