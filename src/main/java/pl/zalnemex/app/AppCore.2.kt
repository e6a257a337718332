package pl.zalnemex.app

import android.content.Context
import android.view.Surface
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.cbor.Cbor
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
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.crypto.LocalKeys

object AppCore {
    const val SERVER_HOST = "relay-server.example"
    const val SERVER_PORT = 443
    const val SERVER_SECURE = true
    const val UDP_PORT = 8472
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

    internal var appContext: Context? = null
    private lateinit var configFile: File
    private lateinit var keysFile: File
    private lateinit var contactsFile: File
    internal lateinit var messagesFile: File
    internal lateinit var groupMessagesFile: File
    private lateinit var groupsFile: File
    private lateinit var verifiedFile: File
    private lateinit var pushFile: File
    internal lateinit var attachmentsDir: File
    private lateinit var sessionsDir: File
    private lateinit var outboxFile: File

    internal var client: ZalnemexClient? = null
    internal var callManager: CallManager? = null
    internal var groupManager: GroupManager? = null
    internal var groupCallManager: GroupCallManager? = null
    private var connectLoop: Job? = null
    private var outgoingJob: Job? = null
    internal var typingClearJob: Job? = null
    private var callEndedFlashJob: Job? = null
    @Volatile private var started = false
    @Volatile internal var pushEndpoint: String? = null
    @Volatile private var pendingRegLockSalt: ByteArray? = null
    @Volatile private var pendingCall: PendingCall? = null
    @Volatile private var pendingGroupCall: PendingGroupCall? = null
    @Volatile private var backgroundedAt = 0L
    @Volatile private var suppressNextRelock = false
    @Volatile private var lastTypingSentAt = 0L

    val config = MutableStateFlow<AppConfig?>(null)
    val connected = MutableStateFlow(false)
    val contacts = MutableStateFlow<List<String>>(emptyList())
    val messages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    val alert = MutableStateFlow<String?>(null)

    // Incoming call ringing (null = idle) and the call currently in progress.
    val incomingCall = MutableStateFlow<IncomingCall?>(null)
    // Pending outgoing call to a peer.
    val outgoingCall = MutableStateFlow<String?>(null)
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
    val groupMessages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    val incomingGroupCall = MutableStateFlow<IncomingGroupCall?>(null)
    val activeGroupCall = MutableStateFlow<ActiveGroupCall?>(null)
    // Ongoing group calls by group id.
    val ongoingGroupCalls = MutableStateFlow<Map<String, OngoingGroupCall>>(emptyMap())
    val groupCameraOn = MutableStateFlow(false)
    /**
     * Integers identifying the group-call participants currently sending video.
     */
    val groupVideoSenders = MutableStateFlow<List<Int>>(emptyList())
    private var groupVideoEngine: GroupVideoEngine? = null
    @Volatile private var groupLocalSurface: Surface? = null

    val verifiedContacts = MutableStateFlow<Set<String>>(emptySet())
    val pinned = MutableStateFlow<Set<String>>(emptySet())
    val archived = MutableStateFlow<Set<String>>(emptySet())
    val muted = MutableStateFlow<Set<String>>(emptySet())
    val sendReadReceipts = MutableStateFlow(true)
    val chatFontScale = MutableStateFlow(1f)
    val lastOpened = MutableStateFlow<Map<String, Long>>(emptyMap())
    // ---- Presence visibility (privacy) ----
    val sharePresence = MutableStateFlow(false)
    val presence = MutableStateFlow<Map<String, IncomingPresence>>(emptyMap())
    val lang = MutableStateFlow(Lang.PL)
    // ---- Privacy & security ----
    val screenSecure = MutableStateFlow(true)
    // App lock. Off by default.
    val appLockEnabled = MutableStateFlow(false)
    /**
     * Read together with backgroundedAt. For example, 15 means the app re-locks once it has been
     * in the background for more than 15 minutes.
     */
    val lockGraceMinutes = MutableStateFlow(15) // minutes in background before re-locking
    val saveCallHistory = MutableStateFlow(true)
    // ---- Screen lock ----
    val locked = MutableStateFlow(false)
    /** Requests to show the unlock prompt. */
    val unlockRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // Group message id → contacts that acknowledged it.
    internal val groupAckers = java.util.concurrent.ConcurrentHashMap<String, Set<String>>()
    /** Ids currently being downloaded. */
    val downloading = MutableStateFlow<Set<String>>(emptySet())
    /** Peer currently typing; null = none. */
    val typingPeer = MutableStateFlow<String?>(null)
    /**
     * Holds up to 64 notifications for a slow collector before emitters have to suspend (or
     * tryEmit starts failing).
     */
    val messageNotifications = MutableSharedFlow<MsgNotif>(extraBufferCapacity = 64)
    private var callJobs1to1: List<Job> = emptyList()
    private var callJobsGroup: List<Job> = emptyList()
    private val regLockEnabled = MutableStateFlow(false)
    // ---- In-call audio controls ----
    val speakerOn = MutableStateFlow(false)
    val micMuted = MutableStateFlow(false)
    private var groupAudio: GroupAudioEngine? = null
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
    /**
     * Caches the parsed keys after the first read. The `!!` means a missing or unreadable keys
     * file throws here rather than returning null, so this must not be called before the keys file
     * exists.
     */
    private fun keys(): LocalKeys = localKeys ?: LocalKeys.deserialize(secureReadRaw(keysFile)!!).also { localKeys = it }

    /** Whether the app is in the foreground. */
    @Volatile var appInForeground = false

    /**
     * Returns null when the object has no context yet, so it is safe to call before startup. Group
     * and direct calls keep separate preference keys.
     */
    fun callRingtone(group: Boolean): String? =
        if (appContext != null) prefs().getString(if (group) "ringtone_group" else "ringtone_direct", null) else null

    /**
     * Does nothing without a context. Passing null removes the key, so callRingtone then falls
     * back to null.
     */
    fun setCallRingtone(group: Boolean, uri: String?) {
        if (appContext == null) return
        val editor = prefs().edit()
        val key = if (group) "ringtone_group" else "ringtone_direct"
        if (uri == null) editor.remove(key) else editor.putString(key, uri)
        editor.apply()
    }
}
