package pl.zalnemex.app

import android.content.Context
import android.view.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import pl.zalnemex.client.ActiveCall
import pl.zalnemex.client.ActiveGroupCall
import pl.zalnemex.client.GroupManager

object AppCore {

    internal lateinit var appContext: Context
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val pruneWake = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val config = MutableStateFlow<AppConfig?>(null)

    val messages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    val activeCall = MutableStateFlow<ActiveCall?>(null)
    private var videoEngine: VideoCallEngine? = null

    private var audioEngine: AudioCallEngine? = null
    @Volatile private var localVideoSurface: Surface? = null
    @Volatile private var remoteVideoSurface: Surface? = null
    private val callStats = MutableStateFlow(0 to 0)
    private val callStatsNerd = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    private val localCameraOn = MutableStateFlow(false)
    private val remoteVideoOn = MutableStateFlow(false)
    private val remoteVideoAspect = MutableStateFlow(0.75f)
    private val speakerOn = MutableStateFlow(false)
    private val micMuted = MutableStateFlow(false)
    private val saveCallHistory = MutableStateFlow(true)
    private var callJobs1to1: List<Job> = emptyList()

    val activeGroupCall = MutableStateFlow<ActiveGroupCall?>(null)
    internal var groupManager: GroupManager? = null
    private var groupAudio: GroupAudioEngine? = null
    private var groupVideoEngine: GroupVideoEngine? = null
    @Volatile private var groupLocalSurface: Surface? = null
    private val groupCameraOn = MutableStateFlow(false)
    private val groupVideoSenders = MutableStateFlow<List<Int>>(emptyList())
    private var callJobsGroup: List<Job> = emptyList()

    @Volatile private var pendingGroupCall: PendingGroupCall? = null

    val groupMessages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())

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
        // The call is logged before activeGroupCall is cleared; call.end() runs last, on the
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
        scope.launch { call.end() }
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
        out.add(s.statRelay to "relay.example:8472 · relay-SFU")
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
        out.add(s.statRelay to "relay.example:8472 · relay-SFU (${s.relayNoContentParen})")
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
        // Group signaling, and the list of members currently sending video
        callJobsGroup = listOf(
            scope.launch { call.start() },
            scope.launch { groupVideo.senders.collect { groupVideoSenders.value = it } },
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
            callEvent = CallEvent(pc.video, pc.outgoing, dur, missed = false),
        ))
    }

    /** Logs an incoming call that was never answered as a missed-call entry
     * in the caller's chat. */
    private fun logMissedIncoming(peer: String, video: Boolean) {
        if (!saveCallHistory.value) return
        appendMessage(peer, ChatMsg(
            fromMe = false, text = "", at = System.currentTimeMillis(),
            callEvent = CallEvent(video, false, 0, missed = true),
        ))
    }

}
