package pl.zalnemex.app

import android.content.Context
import android.content.SharedPreferences
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.crypto.SessionManager

/** Process-wide app state singleton. */
object AppCore {

    enum class Status { Idle, Connecting, Online, Offline }
    enum class Lang(val code: String) { PL("pl"), EN("en");
        companion object {
            fun from(code: String) = if (code == "en") EN else PL
            /** Default language from the device locale — Polish speakers get
             *  PL, everyone else EN. */
            fun detectDefault() =
                if (java.util.Locale.getDefault().language == "pl") PL else EN
        }
    }

    /** Delivery state of an outgoing message. */
    enum class Delivery { None, Sent, Delivered, Read }

    @Serializable data class Quote(val id: String, val text: String)

    @Serializable
    data class ChatMsg(
        val id: String, val mine: Boolean, val key: String,
        val ts: Long, val text: String, val delivery: Delivery = Delivery.None,
        /** Hex 16-byte group id, only for group messages. */
        val groupId: String? = null,
        val attachment: Attachment? = null,
        /** Seconds to live once read; 0 = stays until deleted. */
        val ttlSec: Int = 0,
        val reactions: Map<String, List<String>> = emptyMap(),
        val edited: Boolean = false,
        val forwarded: Boolean = false,
        val replyTo: Quote? = null,
    )

    @Serializable
    data class GroupInfo(val id: ByteArray, val name: String, val members: List<String>) {
        /**
         * Equality and hash use only the id bytes, so two GroupInfo with the same id but different
         * name or members count as equal.
         */
        override fun equals(other: Any?) = other is GroupInfo && id.contentEquals(other.id)
        override fun hashCode() = id.contentHashCode()
    }

    enum class OutboxKind { Text, Blob, Reaction, Typing, Groups, Edit }
    @Serializable
    data class OutboxEntry(val kind: OutboxKind, val key: String, val payload: ByteArray, val attempts: Int = 0,
                           val mirrored: Boolean = false)

    internal val _status = MutableStateFlow(Status.Idle)
    val status: StateFlow<Status> = _status

    val config = MutableStateFlow<AppConfig?>(null)
    val contacts = MutableStateFlow<List<String>>(emptyList())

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

    /** Opt-in: share the presence stamp (default off). */
    val sharePresence = MutableStateFlow(false)
    /** Language (device locale by default, PL/EN toggle in settings). */
    val lang = MutableStateFlow(Lang.PL)
    /** Block screenshots/recents preview via FLAG_SECURE (default on). */
    val screenSecure = MutableStateFlow(true)
    /** Whether the app asks for biometrics/PIN on entry (opt-in). */
    val appLockEnabled = MutableStateFlow(false)
    /** Grace period in minutes before a re-lock needs biometrics again. */
    val lockGraceMinutes = MutableStateFlow(15)
    /** Keep call history on this device. */
    val saveCallHistory = MutableStateFlow(true)
    /** True while the lock gate is up. */
    val locked = MutableStateFlow(false)
    /** Registration lock setting. */
    val regLockEnabled = MutableStateFlow(false)

    /**
     * Definite-length encoding writes the size of each array and map up front instead of using an
     * end marker.
     */
    internal val cbor = Cbor {
        useDefiniteLengthEncoding = true
    }

    /**
     * SupervisorJob keeps one failed background task from cancelling the others on this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal lateinit var appContext: Context

    /**
     * Volatile because it is read and written from different threads. Blank or missing file
     * content becomes null.
     */
    @Volatile internal var pushEndpoint: String? = null

    private lateinit var configFile: File
    private lateinit var keysFile: File
    private lateinit var contactsFile: File
    private lateinit var verifiedFile: File
    private lateinit var groupsFile: File
    internal lateinit var messagesFile: File
    internal lateinit var groupMessagesFile: File
    private lateinit var outboxFile: File
    private val outbox = mutableListOf<OutboxEntry>()
    private lateinit var sessionsDir: File
    internal lateinit var attachmentsDir: File
    private lateinit var pushFile: File

    val messages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    val groupMessages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())

    /** Lifts the lock gate. */
    fun unlock() { locked.value = false }

    val lastOpened = MutableStateFlow<Map<String, Long>>(emptyMap())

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
        // The client starts only after registration; an unregistered or unreadable config leaves
        // the status Idle.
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
            httpClient = httpClient, host = cfg.host, port = cfg.port,
            tls = cfg.secure, phone = cfg.phone, identity = keys.identity,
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
}
