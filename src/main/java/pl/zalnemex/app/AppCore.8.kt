package pl.zalnemex.app

import android.content.Context
import android.view.Surface
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.encodeToByteArray
import pl.zalnemex.client.ActiveCall
import pl.zalnemex.client.Group
import pl.zalnemex.client.IncomingCall
import pl.zalnemex.client.VideoSignal

object AppCore {
    internal val cbor: Cbor = Cbor.Default
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal lateinit var appContext: Context
    private lateinit var contactsFile: File

    private val contacts = MutableStateFlow<List<String>>(emptyList())
    private val messages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    private val alert = MutableStateFlow<String?>(null)
    private val incomingCall = MutableStateFlow<IncomingCall?>(null)
    private val outgoingCall = MutableStateFlow<String?>(null)
    /** True while the outgoing call being placed is video. */
    private val outgoingVideo = MutableStateFlow(false)
    private val activeCall = MutableStateFlow<ActiveCall?>(null)
    /** Brief "call ended" banner shown over the chat view after a call hangs up. */
    private val callEndedFlash = MutableStateFlow(false)
    private var callEndedFlashJob: Job? = null
    /** The in-flight outgoing call flow — cancellable by hanging up while it still
     * rings (the call isn't active yet, so [endCall] alone can't stop it). */
    private var outgoingJob: Job? = null

    // Live stats of the active call, reset to (0, 0) when a call begins.
    private val callStats = MutableStateFlow(0 to 0)
    // Local (outgoing) camera live, and the peer's video showing.
    private val localCameraOn = MutableStateFlow(false)
    private val remoteVideoOn = MutableStateFlow(false)
    // Video zoom (software center crop of the camera frames), 1.0 = full view.
    private val videoZoom = MutableStateFlow(1f)
    // W/H of the peer's current video (0 = unknown).
    private val remoteVideoAspect = MutableStateFlow(0f)

    private val groups = MutableStateFlow<List<Group>>(emptyList())
    private val groupMessages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    /** True while a GROUP call has our camera on. */
    private val groupCameraOn = MutableStateFlow(false)
    /** senderIds currently sending video in the active group call. */
    private val groupVideoSenders = MutableStateFlow<List<Int>>(emptyList())
    private val saveCallHistory = MutableStateFlow(true)

    val speakerOn = MutableStateFlow(false)
    val micMuted = MutableStateFlow(false)
    val contactNamesRefresh = MutableStateFlow(0)

    private var audioEngine: AudioCallEngine? = null
    private var groupAudio: GroupAudioEngine? = null
    private var videoEngine: VideoCallEngine? = null
    /** Jobs tied to the current 1:1 call, cancelled when it ends. */
    private var callJobs1to1: List<Job> = emptyList()

    @Volatile
    private var localVideoSurface: Surface? = null
    @Volatile
    private var remoteVideoSurface: Surface? = null

    @Volatile
    private var pendingGroupCall: PendingGroupCall? = null

    @Volatile
    private var pendingCall: PendingCall? = null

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
        appendGroupMessage(p.groupId, ChatMsg(from = p.outgoing, text = "", at = System.currentTimeMillis(),
            callEvent = CallEvent(video, p.outgoing, durationSec, false)))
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
        outgoingJob = scope.launch {
            try {
                // Each offer carries 16 fresh random bytes alongside the ALPN and the audio/video
                // flags.
                val sealed = client.sealTo(peer, CallOffer(ALPN, audio, video, kotlin.random.Random.nextBytes(16)))
                val accept = client.callStart(peer, sealed, audio)
                    ?: return@launch // nobody answered
                beginCall(client.connectAccepted(accept), audio, video, outgoing = true)
            } catch (e: ClientException.CallRejected) {
                alert.value = str().callDeclined.replace("%s", peer)
            } catch (e: ClientException.CallExpired) {
                // The peer couldn't be reached.
                alert.value = str().callNotReachable
            } catch (e: Exception) {} // other failures just end the dial
            finally {
                // Only the branch that still has outgoingCall set stops the dial tone. If the call
                // was answered, beginCall already stopped it. If it was cancelled,
                // cancelOutgoingCall already cleared outgoingCall.
                if (outgoingCall.value != null) DialAudio.stop()
                outgoingJob = null
                outgoingCall.value = null
            }
        }
    }

    /** Hang up a call that's still ringing — no one answered yet. */
    fun cancelOutgoingCall() {
        val job = outgoingJob
        outgoingJob = null
        outgoingCall.value = null
        // The job is cancelled from a coroutine rather than inline, so the caller never waits on
        // it. The job handle and outgoingCall are cleared first, so a new startCall is not blocked
        // while the old flow unwinds.
        scope.launch { job?.cancel() }
    }

    fun acceptCall(audio: Boolean, video: Boolean = false) {
        val call = incomingCall.value ?: return
        incomingCall.value = null
        // Launched, like startCall, so answering never runs on the Main thread.
        scope.launch {
            try {
                client.acceptCall(call.ctx, audio)
                beginCall(client.finishAccepted(call.ctx), audio, video, outgoing = false)
            } catch (e: Exception) {
                alert.value = "Call failed: ${e.message}"
            }
        }
    }

    fun rejectCall() {
        val call = incomingCall.value ?: return
        incomingCall.value = null
        // Declined before we ever connected → a missed call from the caller.
        logMissedIncoming(call.from, call.offer.video)
        // Delivering the reject goes off-thread.
        scope.launch { runCatching { client.rejectCall(call.ctx) } }
    }

    /** Flash "call ended" over the chat view, then clear. */
    private fun flashCallEnded() {
        // Re-flashing restarts the 2.5 s timer. Without the cancel, an older timer could hide a
        // newer banner early.
        callEndedFlashJob?.cancel()
        callEndedFlash.value = true
        callEndedFlashJob = scope.launch {
            delay(2500)
            callEndedFlash.value = false
        }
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
        scope.launch { call.hangup() }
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
        scope.launch { call.hangup() }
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
        groupAudio?.setMuted(next)
    }

    /**
     * The call screen observes activeCall. pendingCall must be set before it, so an immediate end
     * still has a start time to log.
     */
    internal fun beginCall(call: ActiveCall, audio: Boolean, video: Boolean = false, outgoing: Boolean = false) {
        // Tear down anything still running before this call takes over.
        stopAnyActiveCall()
        // Stop the ringing/dialing loop so the call audio owns the output route.
        DialAudio.stop()
        // Start THIS call's stats from zero.
        callStats.value = 0 to 0
        // Remember the call's start so its duration is known when it's logged.
        pendingCall = PendingCall(call.peer, video, outgoing, System.currentTimeMillis())
        activeCall.value = call // drives the call screen (video)
        val engineJobs = mutableListOf<Job>()
        if (audio) {
            audioEngine = AudioCallEngine(call, appContext).also {
                it.start(scope)
                // A fresh engine takes the current speaker and mute state, so toggles made while
                // dialing or connecting carry over.
                it.setSpeakerphone(speakerOn.value)
                it.setMuted(micMuted.value)
            }
        } else {
            // No audio engine for this call.
            engineJobs += scope.launch { call.setOnSpeaker { on -> DialAudio.setSpeaker(on) } }
        }
        // Watch the connection for an un-hung-up drop ("Call dropped").
        engineJobs += scope.launch { call.monitor() }
        // All jobs are stored together so every end path can cancel them as one list.
        callJobs1to1 = engineJobs
        // Enabling the camera here also switches audio to the speaker, unless Bluetooth is
        // present.
        if (video) enableCamera()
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
        scope.launch { call.sendVideoSignal(true) }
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
        scope.launch { call.sendVideoSignal(false) }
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

    class SearchHit(val convId: String, val isGroup: Boolean, val title: String, val snippet: String, val at: Long)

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

}
