package pl.zalnemex.client

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pl.zalnemex.crypto.SenderKey
import pl.zalnemex.protocol.GroupCallInvite
import pl.zalnemex.protocol.GroupCallJoin
import pl.zalnemex.protocol.GroupCallKey
import pl.zalnemex.protocol.VoiceWire
import pl.zalnemex.protocol.groupVideoAad
import pl.zalnemex.protocol.seqAad

/**
 * One group call session: its own UDP socket, a receive loop, and a keep-alive bind loop
 * towards the relay.
 *
 *  - Each member encrypts its media with its own random sender key ([mySenderKey]) and hands
 *    that key to every other member as a `GroupCallKey` over the signal channel.
 *
 *  - **Control rides the signal channel** (`GroupCallInvite`/`Join`/`Key`); the client keeps
 *    only the mapping `phone → senderId` learned from it.
 *
 *  - **Rekey on leave**: when a peer leaves ([onPeerLeave]) the client generates a fresh
 *    [mySenderKey] and re-announces it to the remaining members.
 */
class ActiveGroupCall internal constructor(
    private val client: ZalnemexClient,
    private val myPhone: String,
    /** Call id. */
    val callUuid: ByteArray,
    /** Id of the group this call belongs to. */
    val groupId: String,
    private val mySenderId: Int,
    private val relay: InetSocketAddress,
    /** Current group members, possibly including our own phone — the invite and key fan-out list. */
    private val currentMembers: () -> List<String>,
) {
    /** Our random sender key; rotated when a peer leaves. */
    @Volatile private var mySenderKey = SenderKey.generate(callUuid)
    private var seq = 0

    /** senderId → member's sender key. */
    private val peerKeys = ConcurrentHashMap<Int, SenderKey>()
    /** phone → senderId, learned from the signal channel. */
    private val peerSenders = ConcurrentHashMap<String, Int>()

    @Volatile private var socket = DatagramSocket()
    @Volatile private var scope: kotlinx.coroutines.CoroutineScope? = null
    private var recvJob: Job? = null
    private var bindJob: Job? = null
    private var heartbeatJob: Job? = null

    /**
     * tryEmit never suspends; when a slow collector fills the 512-frame buffer, new frames are
     * dropped rather than stalling the receive loop.
     */
    private val framesFlow = MutableSharedFlow<GroupMediaFrame>(extraBufferCapacity = 512)

    /** Remote audio frames, decrypted and attributed to their sender. */
    val frames: SharedFlow<GroupMediaFrame> = framesFlow

    private val videoFramesFlow = MutableSharedFlow<GroupVideoFrame>(extraBufferCapacity = 128)

    /** Remote video frames, decrypted and reassembled per sender. */
    val videoFrames: SharedFlow<GroupVideoFrame> = videoFramesFlow

    /** Per-sender reassembly state for fragmented video frames. */
    private val videoReassemblers = HashMap<Int, VideoReassembler>()
    private var videoFrameId = 0
    private var videoSeq = 0

    @Volatile var sentFrames = 0
        private set

    @Volatile var receivedFrames = 0
        private set

    /** Number of peers whose sender key we hold. */
    val activeSpeakers: Int get() = peerKeys.size

    /** The phone a sender id belongs to, as announced over the signal channel. */
    fun phoneOf(senderId: Int): String? =
        peerSenders.entries.firstOrNull { it.value == senderId }?.key

    /** Peers who have announced themselves for this call (key or join received). */
    fun joinedPeers(): Set<String> = peerSenders.keys.toSet()

    /** Starts the receive loop, the periodic bind and the invite heartbeat. */
    internal fun start(scope: kotlinx.coroutines.CoroutineScope) {
        this.scope = scope
        recvJob = scope.launch(Dispatchers.IO) { receiveLoop(socket) }
        // Periodic re-Bind. A NAT rebinding or a path change (5G handover, Wi-Fi↔cellular)
        // can silently drop our source port, after which our datagrams still go out but the
        // relay's replies come back to a dead mapping. Re-binding every second is cheap and
        // keeps the relay's view of our tuple current.
        bindJob = scope.launch(Dispatchers.IO) {
            val bind = VoiceWire.encodeBind(callUuid, myPhone)
            // The loop reads the field on every pass, so after rebindNetwork it checks and sends
            // on the fresh socket without being restarted; close() ends it through cancellation
            // and the closed socket.
            while (isActive && !socket.isClosed) {
                runCatching { socket.send(DatagramPacket(bind, bind.size, relay)) }
                delay(1_000)
            }
        }
        // Re-send the invite to every other member every 10 s, so a single lost
        // GroupCallInvite does not leave a member unaware of the call.
        heartbeatJob = scope.launch(Dispatchers.IO) {
            while (isActive && !socket.isClosed) {
                // Members are read again on every pass, so people who join the group during the
                // call also get invited.
                currentMembers().filter { it != myPhone }.forEach { member ->
                    runCatching {
                        client.sendSignal(member, GroupCallInvite(callUuid, groupId, true), ephemeral = true, wake = false)
                    }
                }
                delay(10_000)
            }
        }
    }

    /**
     * The network under the call changed. A UDP socket is bound to an interface/address at
     * creation, so a 5G→Wi-Fi handover orphans it; swap in a fresh one and re-Bind immediately
     * rather than waiting for the next ~1 s bind tick.
     */
    fun rebindNetwork() {
        val scope = this.scope ?: return
        if (socket.isClosed) return
        runCatching {
            // Order matters: the field is swapped before the old socket closes, so senders that
            // read socket afterwards use the fresh one, and the old receive loop exits through the
            // exception its closed socket throws.
            val old = socket
            val fresh = DatagramSocket()
            socket = fresh
            val oldLoop = recvJob
            recvJob?.cancel()
            runCatching { old.close() }
            // The new loop is handed the fresh socket explicitly, so it keeps reading that socket
            // even if another rebind swaps the field again.
            // It starts once the old loop has ended, so one loop at a time touches the reassemblers
            // and counters.
            recvJob = scope.launch(Dispatchers.IO) { oldLoop?.join(); receiveLoop(fresh) }
            val bind = VoiceWire.encodeBind(callUuid, myPhone)
            runCatching { fresh.send(DatagramPacket(bind, bind.size, relay)) }
        }
    }

    /** Announce our sender key + presence to every group member (own phone excluded). */
    internal suspend fun announceSelf() {
        currentMembers().filter { it != myPhone }.forEach { member ->
            sendMyKey(member, join = true)
        }
    }

    /**
     * Encrypt one audio frame and send it to the relay. Fire-and-forget: a lost datagram is
     * just a gap, and an audio gap beats a stalled recorder.
     */
    fun sendFrame(frame: ByteArray) {
        if (socket.isClosed) return
        // Sequence numbers are bound into the AAD, so each frame's number is taken even when
        // encryption fails and the frame is skipped; seq is not synchronized, so frames are
        // expected from a single sender thread.
        val seq = seq++
        val blob = mySenderKey.encrypt(frame, seqAad(seq)) ?: return
        val datagram = VoiceWire.encodeGroupMedia(callUuid, seq, mySenderId, blob)
        runCatching {
            socket.send(DatagramPacket(datagram, datagram.size, relay))
            sentFrames++
        }
    }

    /** Split one video frame into [MAX_VIDEO_FRAGMENT]-byte fragments, encrypt each and send
     *  them to the relay. Fire-and-forget like [sendFrame]. */
    fun sendVideoFrame(frame: ByteArray, keyframe: Boolean, config: Boolean, rotationDeg: Int) {
        if (socket.isClosed || frame.isEmpty()) return
        val fid = videoFrameId++
        val fragCount = (frame.size + MAX_VIDEO_FRAGMENT - 1) / MAX_VIDEO_FRAGMENT
        val flags = VoiceWire.videoFlags(keyframe, config, rotationDeg)
        for (fragIdx in 0 until fragCount) {
            val offset = fragIdx * MAX_VIDEO_FRAGMENT
            val slice = frame.copyOfRange(offset, minOf(offset + MAX_VIDEO_FRAGMENT, frame.size))
            // Video has its own sequence counter, separate from audio, and every fragment takes a
            // new number.
            val seq = videoSeq++
            val aad = groupVideoAad(seq, mySenderId, fid, fragCount, fragIdx, flags)
            // A fragment that fails to encrypt is skipped while the rest still go out; the frame
            // then arrives with a gap and depends on the receiver's reassembler to handle it.
            val blob = mySenderKey.encrypt(slice, aad) ?: continue
            val datagram = VoiceWire.encodeGroupVideo(callUuid, seq, mySenderId, fid, fragCount, fragIdx, flags, blob)
            runCatching { socket.send(DatagramPacket(datagram, datagram.size, relay)) }
        }
    }

    /** A peer's `GroupCallKey` arrived over the signal channel. */
    internal fun onPeerKey(from: String, senderId: Int, key: ByteArray) {
        synchronized(peerSenders) {
            // Called under the peerSenders lock so a check-then-claim race cannot give one sender
            // id to two phones; a rejected claim leaves any key already held for that id
            // untouched.
            if (!claimSender(from, senderId)) return
            runCatching { peerKeys[senderId] = SenderKey.of(key, callUuid) }
        }
    }

    /** A peer's `GroupCallJoin` arrived — learn their id and answer with our key, so a joiner
     *  who missed our first announcement still gets it. */
    internal fun onPeerJoin(from: String, senderId: Int, scope: kotlinx.coroutines.CoroutineScope) {
        synchronized(peerSenders) {
            if (!claimSender(from, senderId)) return
        }
        // The reply goes out outside the lock, because sending is a suspending network call.
        scope.launch { sendMyKey(from, join = false) }
    }

    /** Records [senderId] for [from] unless it is our own id or already belongs to another phone. */
    private fun claimSender(from: String, senderId: Int): Boolean {
        // Our own id is refused, so a peer announcing it cannot get a key installed under the id
        // whose datagrams the receive loop drops.
        if (senderId == mySenderId) return false
        val owner = phoneOf(senderId)
        // The first phone to claim an id keeps it; a later claim from another phone is ignored
        // until the owner leaves.
        if (owner != null && owner != from) return false
        peerSenders[from] = senderId
        return true
    }

    /** A peer left: forget their key and rotate ours so they cannot decrypt what follows. */
    internal fun onPeerLeave(from: String, scope: kotlinx.coroutines.CoroutineScope) {
        // Only a phone with a learned sender id counts as a member here; a leave from an unknown
        // phone changes nothing and triggers no rekey.
        val leaverId = synchronized(peerSenders) { peerSenders.remove(from) } ?: return
        peerKeys.remove(leaverId)
        scope.launch {
            // The new key replaces the old before any announcement goes out, so frames sent after
            // this line are already under the key the leaver never received.
            mySenderKey = SenderKey.generate(callUuid)
            currentMembers().filter { it != myPhone && it != from }.forEach { sendMyKey(it, join = false) }
        }
    }

    /** Sends our sender key to [peer], followed by a join notice when [join] is set. */
    private suspend fun sendMyKey(peer: String, join: Boolean) {
        runCatching {
            client.sendSignal(peer, GroupCallKey(callUuid, mySenderId, mySenderKey.raw), ephemeral = true)
        }.onFailure { return }
        if (join) runCatching { client.sendSignal(peer, GroupCallJoin(callUuid, mySenderId), ephemeral = true) }
    }

    private fun receiveLoop(sock: DatagramSocket) {
        // One buffer is shared by every receive; it is safe to reuse because decode is given the
        // length and each packet is handled before the next receive. Datagrams over 4096 bytes get
        // truncated.
        val buf = ByteArray(4096)
        while (!sock.isClosed) {
            val dgram = DatagramPacket(buf, buf.size)
            try {
                sock.receive(dgram)
            } catch (_: Exception) {
                return
            }
            // Drop datagrams for other calls and anything carrying our own sender id, so our
            // own voice never loops back as audio.
            when (val packet = VoiceWire.decode(dgram.data, dgram.length)) {
                is VoiceWire.GroupMedia -> {
                    if (!packet.callUuid.contentEquals(callUuid) || packet.senderId == mySenderId) continue
                    // Frames from a sender whose key has not arrived are lost, not buffered, so
                    // the first moments of a joiner's audio may be dropped.
                    val key = peerKeys[packet.senderId] ?: continue   // key not yet received: drop
                    val payload = key.decrypt(packet.blob, seqAad(packet.seq)) ?: continue
                    receivedFrames++
                    framesFlow.tryEmit(GroupMediaFrame(packet.senderId, packet.seq, payload))
                }
                is VoiceWire.GroupVideo -> {
                    if (!packet.callUuid.contentEquals(callUuid) || packet.senderId == mySenderId) continue
                    val key = peerKeys[packet.senderId] ?: continue
                    val payload = key.decrypt(
                        packet.blob,
                        groupVideoAad(packet.seq, packet.senderId, packet.frameId,
                            packet.fragCount, packet.fragIdx, packet.flags),
                    ) ?: continue
                    // videoReassemblers is a plain HashMap; only the single receive loop running
                    // at any time touches it.
                    val frame = videoReassemblers.getOrPut(packet.senderId) { VideoReassembler() }
                        .accept(packet.frameId, packet.fragCount, packet.fragIdx,
                            packet.keyframe, packet.config, packet.rotation, payload)
                        ?: continue
                    videoFramesFlow.tryEmit(GroupVideoFrame(
                        packet.senderId, frame.frameId, frame.keyframe, frame.config, frame.rotation, frame.payload))
                }
                else -> continue
            }
        }
    }

    fun close() {
        recvJob?.cancel()
        bindJob?.cancel()
        heartbeatJob?.cancel()
        // The socket closes last, which unblocks the receive loop and stops the bind and heartbeat
        // loops at their next isClosed check.
        socket.close()
    }

    private companion object {
        /** Largest video payload per datagram, in bytes. */
        const val MAX_VIDEO_FRAGMENT = 1100
    }
}
