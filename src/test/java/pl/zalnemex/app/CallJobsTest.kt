package pl.zalnemex.app

import android.media.AudioRecord
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import pl.zalnemex.TestWorld
import pl.zalnemex.TestWorld.APP_PHONE
import pl.zalnemex.TestWorld.waitUntil
import pl.zalnemex.client.ActiveCall
import pl.zalnemex.client.CallRejectedException
import pl.zalnemex.client.IncomingCall
import pl.zalnemex.protocol.CallEnd
import pl.zalnemex.protocol.CallOffer
import pl.zalnemex.protocol.GroupCallInvite
import pl.zalnemex.protocol.GroupCallKey
import pl.zalnemex.protocol.GroupCallLeave
import pl.zalnemex.protocol.VideoStart
import pl.zalnemex.protocol.VideoStop

/** 1:1 and group call jobs through AppCore; the other side is a plain client's CallManager/GroupCallManager. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    @Before fun pace() {
        // The microphone delivers one 20 ms frame per 20 ms. AudioTrack.write returns at once under Robolectric,
        // so playback is refused unless a test needs the audio loops (a failed loop ends both).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); return n }
        })
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
    }

    @After fun hangUp() {
        AppCore.endCall(); AppCore.endGroupCall(); AppCore.rejectCall(); AppCore.rejectGroupCall()
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
    }

    private fun TestWorld.Peer.offers() = signals.filter { it.message is CallOffer }
    private fun TestWorld.Peer.has(pred: (Any) -> Boolean) = signals.any { pred(it.message) }

    /** The peer answers the app's ringing call. */
    private fun TestWorld.Peer.answer(): ActiveCall {
        waitUntil { offers().isNotEmpty() }
        // The peer accepts the latest offer.
        return runBlocking { calls.accept(IncomingCall(APP_PHONE, offers().last().message as CallOffer), scope) }
    }

    /** The peer dials the app; returns the pending call. */
    private fun TestWorld.Peer.dial(): Deferred<ActiveCall> = scope.async { calls.call(APP_PHONE, scope) }

    @Test fun startCallControlsAndEnd() {
        // This test needs the audio loops, so playback is allowed again.
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
        val core = TestWorld.app()
        val p = TestWorld.peer()
        core.startCall(p.phone, audio = true)
        assertEquals(p.phone, core.outgoingCall.value)
        val pc = p.answer()
        waitUntil { core.activeCall.value?.peer == p.phone && core.outgoingCall.value == null }
        // audio flows both ways through the relay: our microphone reaches the peer, the peer's frames reach us
        waitUntil { pc.receivedFrames > 0 }
        // The peer keeps sending 40-byte frames inside the wait until the second callStats counter
        // moves.
        waitUntil { pc.sendFrame(ByteArray(40)); core.callStats.value.second > 0 }
        core.toggleMute(); assertTrue(core.micMuted.value)
        core.toggleMute(); assertFalse(core.micMuted.value)
        val speaker = core.speakerOn.value
        core.toggleSpeaker(); assertEquals(!speaker, core.speakerOn.value)
        core.enableCamera()
        // Turning the camera on also turns the speaker on.
        assertTrue(core.localCameraOn.value && core.speakerOn.value)
        waitUntil { p.has { it is VideoStart } }
        core.disableCamera()
        assertFalse(core.localCameraOn.value)
        waitUntil { p.has { it is VideoStop } }
        core.endCall()
        assertNull(core.activeCall.value)
        assertTrue(core.callEndedFlash.value)
        waitUntil { p.has { it is CallEnd && it.callUuid.contentEquals(pc.callUuid) } }
        // Dialed calls are logged as outgoing, answered ones not, and rejected ones as missed.
        assertTrue(core.messages.value[p.phone]!!.last().call!!.outgoing)
        p.stop()
    }

    @Test fun incomingCallAcceptAndRemoteEnd() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        val d = p.dial()
        waitUntil { core.incomingCall.value?.from == p.phone }
        core.acceptCall(audio = true)
        assertNull(core.incomingCall.value)
        val pc = runBlocking { d.await() }
        waitUntil { core.activeCall.value?.callUuid?.contentEquals(pc.callUuid) == true }
        runBlocking { p.calls.hangup(pc) }
        waitUntil { core.activeCall.value == null }
        assertFalse(core.messages.value[p.phone]!!.last().call!!.outgoing)
        p.stop()
    }

    @Test fun rejectCall() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        val d = p.dial()
        waitUntil { core.incomingCall.value != null }
        core.rejectCall()
        assertNull(core.incomingCall.value)
        assertTrue(runCatching { runBlocking { d.await() } }.exceptionOrNull() is CallRejectedException)
        assertTrue(core.messages.value[p.phone]!!.last().call!!.missed)
        assertNull(core.activeCall.value)
        p.stop()
    }

    @Test fun cancelOutgoingCall() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        core.startCall(p.phone, audio = true)
        waitUntil { p.offers().isNotEmpty() }
        core.cancelOutgoingCall()
        assertNull(core.outgoingCall.value)
        // single() also checks that the cancelled call sent exactly one offer.
        val uuid = (p.offers().single().message as CallOffer).callUuid
        waitUntil { p.has { it is CallEnd && it.callUuid.contentEquals(uuid) } }
        assertNull(core.activeCall.value)
        // the line is free again
        core.startCall(p.phone, audio = true)
        // A second offer shows cancelling freed the line.
        waitUntil { p.offers().size == 2 }
        core.cancelOutgoingCall()
        p.stop()
    }

    @Test fun startGroupCallAddAndEnd() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        val gid = newGroup(p)
        core.startGroupCall(gid)
        waitUntil { core.activeGroupCall.value != null }
        val call = core.activeGroupCall.value!!
        waitUntil { p.has { it is GroupCallInvite && it.callUuid.contentEquals(call.callUuid) } }
        // The candidates are group members not yet in the call.
        assertEquals(listOf(p.phone), core.groupCallCandidates())
        core.addToGroupCall(p.phone)
        // addToGroupCall sends p a second invite that is not a heartbeat. Heartbeat invites are
        // left out of the count.
        waitUntil { p.signals.count { (it.message as? GroupCallInvite)?.heartbeat == false } == 2 } // besides the heartbeats
        val pc = runBlocking { p.groupCalls.join(call.callUuid, gid, p.scope) }
        waitUntil { p.phone in call.joinedPeers() && APP_PHONE in pc.joinedPeers() }
        // Once p has joined, no one is left to add.
        assertTrue(core.groupCallCandidates().isEmpty())
        core.endGroupCall()
        assertNull(core.activeGroupCall.value)
        waitUntil { p.has { it is GroupCallLeave } && APP_PHONE !in pc.joinedPeers() }
        runBlocking { p.groupCalls.leave(pc) }
        p.stop()
    }

    @Test fun acceptGroupCall() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        val gid = newGroup(p)
        val pc = runBlocking { p.groupCalls.startCall(gid, p.scope) }
        waitUntil { core.incomingGroupCall.value?.groupId == gid }
        core.acceptGroupCall()
        assertNull(core.incomingGroupCall.value)
        waitUntil { core.activeGroupCall.value?.callUuid?.contentEquals(pc.callUuid) == true }
        waitUntil { APP_PHONE in pc.joinedPeers() }
        core.endGroupCall()
        runBlocking { p.groupCalls.leave(pc) }
        p.stop()
    }

    /** A declined invite is logged as missed; the call stays joinable from the ongoing-call banner. */
    @Test fun rejectGroupCallThenJoinOngoing() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        val gid = newGroup(p)
        val pc = runBlocking { p.groupCalls.startCall(gid, p.scope) }
        waitUntil { core.incomingGroupCall.value?.groupId == gid }
        core.rejectGroupCall()
        assertNull(core.incomingGroupCall.value)
        assertNull(core.activeGroupCall.value)
        assertTrue(core.groupMessages.value[gid]!!.last().call!!.missed)
        // The declined call stays listed as ongoing, so it can be joined later.
        assertTrue(core.ongoingGroupCalls.value[gid]!!.callUuid.contentEquals(pc.callUuid))
        // a join that fails offline is reported and tried afresh once the app is back online
        runBlocking { core.client!!.disconnect() }
        waitUntil { !core.connected.value }
        core.joinOngoingGroupCall(gid)
        // The offline join is refused with "not connected" and reported as an alert.
        waitUntil { core.alert.value == core.str().callJoinFailed("not connected") }
        core.dismissAlert()
        // Keeps waking the client until it reconnects, for up to 20 s.
        waitUntil(20_000) { core.wakeFlow.tryEmit(Unit); core.connected.value }
        core.joinOngoingGroupCall(gid)
        waitUntil { core.activeGroupCall.value?.callUuid?.contentEquals(pc.callUuid) == true && APP_PHONE in pc.joinedPeers() }
        core.endGroupCall()
        runBlocking { p.groupCalls.leave(pc) }
        p.stop()
    }

    /** A member who leaves the call gets none of the keys the others rotate to. */
    @Test fun groupCallRekeyOnLeave() {
        val core = TestWorld.app()
        val p = TestWorld.peer(); val q = TestWorld.peer()
        val gid = newGroup(p, q)
        core.startGroupCall(gid)
        waitUntil { core.activeGroupCall.value != null }
        val call = core.activeGroupCall.value!!
        val pc = runBlocking { p.groupCalls.join(call.callUuid, gid, p.scope) }
        val qc = runBlocking { q.groupCalls.join(call.callUuid, gid, q.scope) }
        fun keys(x: TestWorld.Peer) = x.signals.count { it.from == APP_PHONE && it.message is GroupCallKey }
        // our announcement, then the answer to each one's join
        waitUntil { call.joinedPeers() == setOf(p.phone, q.phone) && keys(p) == 2 && keys(q) == 2 }
        runBlocking { p.groupCalls.leave(pc) }
        // When p leaves, the app rotates the key and sends the new one to q only, its third.
        waitUntil { keys(q) == 3 }
        // Gives a stray key to p time to arrive, so the count of 2 is not just early.
        Thread.sleep(300)
        assertEquals(2, keys(p))
        core.endGroupCall()
        runBlocking { q.groupCalls.leave(qc) }
        p.stop(); q.stop()
    }

    /** A microphone whose reads keep failing ends the group call's audio loops instead of spinning. */
    @Test fun groupMicErrorStopsAudio() {
        // The loops must run for a failing microphone to end them.
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
        val reads = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                reads.incrementAndGet(); return AudioRecord.ERROR_INVALID_OPERATION
            }
        })
        val core = TestWorld.app()
        val p = TestWorld.peer()
        core.startGroupCall(newGroup(p))
        waitUntil { reads.get() > 0 }
        // The group microphone loop runs on a thread named "zalnemex-gmic". After the failed
        // reads, the thread must end on its own.
        waitUntil { Thread.getAllStackTraces().keys.none { it.name == "zalnemex-gmic" && it.isAlive } }
        core.endGroupCall()
        p.stop()
    }
}
