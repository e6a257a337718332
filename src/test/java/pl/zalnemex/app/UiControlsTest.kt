package pl.zalnemex.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers.getField
import pl.zalnemex.TestWorld
import pl.zalnemex.TestWorld.APP_PHONE
import pl.zalnemex.TestWorld.waitUntil
import pl.zalnemex.client.IncomingCall
import pl.zalnemex.phone.Surfaces
import pl.zalnemex.phone.addCameras
import pl.zalnemex.protocol.CallAnswer
import pl.zalnemex.protocol.CallEnd
import pl.zalnemex.protocol.CallOffer
import pl.zalnemex.protocol.GroupCallInvite
import pl.zalnemex.protocol.VideoStart

/** Issue 7: GroupSettings, the chat's call and ⏱ controls, About's update offer. Issue 15: the calls' video controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp", instrumentedPackages = ["pl.zalnemex.ui"]) // UiJobsTest's sandbox
class UiControlsTest {
    /**
     * A getter, so every use reads AppCore.str() afresh rather than a value captured when the test
     * class was built.
     */
    private val s get() = AppCore.str()
    private var activity: ActivityController<MainActivity>? = null
    private val surfaces = Surfaces()

    /** MainActivity, on [conv] as after a notification's tap. */
    private fun open(conv: String?, group: Boolean = false) = Robolectric.buildActivity(MainActivity::class.java,
        Intent().putExtra(Notifications.EXTRA_CONV, conv).putExtra(Notifications.EXTRA_GROUP, group)).setup().also { activity = it }

    // A call's audio loops end at once (AudioTrack refuses to play), so they don't spin.
    @Before fun quiet() = ShadowAudioTrack.enableIllegalStateOnPlay(true)

    /**
     * Calls end before the activity is destroyed, and the main thread is drained last, so no
     * Compose dispatch is lost when Robolectric clears the queue between tests.
     */
    @After fun close() {
        AppCore.endCall(); AppCore.endGroupCall()
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
        activity?.pause()?.stop()?.destroy()
        drainMainThread()
    }

    /** Clicks [t] in the row of [label]. */
    private fun clickIn(label: String, t: String) {
        // The last match is the topmost row. startsWith also matches a row whose text carries a
        // suffix, such as "<phone> ★".
        val n = nodes().last { it.text()?.startsWith(label) == true }
        // The siblings after the label in its row, which hold that row's buttons.
        val after = n.parent!!.children.let { c -> c.drop(c.indexOfFirst { it.id == n.id } + 1) }
        // Picks the first later sibling with a child reading exactly [t]; act then climbs to the
        // ancestor that holds OnClick.
        act(after.first { b -> b.children.any { it.text() == t } }, SemanticsActions.OnClick)
    }

    /** GroupSettings: add a contact, admin, remove, the invite code, approve a request, leave. */
    @Test fun groupSettings() {
        val core = TestWorld.app()
        val (p, q, r) = List(3) { TestWorld.peer() }
        core.addContact(q.phone)
        val gid = newGroup(p)
        // Empty when [c] no longer holds the group, as after its removal.
        fun at(c: TestWorld.Peer) = c.groups.snapshot(gid)?.members.orEmpty()
        open(gid, true)
        until { shows(s.groupSettings) }
        click(s.groupSettings); until { shows(q.phone) }
        clickIn(q.phone, s.addLower)
        // Three participants: this app, p and q.
        until { q.phone in at(p) && q.phone in at(q) && shows(s.participants(3)) }
        clickIn(p.phone, "+ admin")
        until { p.groups.snapshot(gid)!!.isAdmin(p.phone) && shows("${p.phone} ★") }
        clickIn(q.phone, s.removeLower)
        // The removed member's own snapshot must be gone, not just p's member list updated.
        until { at(q).isEmpty() && q.phone !in at(p) && shows(s.participants(2)) }
        click(s.inviteShareCode)
        val code = core.groupInviteCode(gid)!!
        until { shows(code) }
        val info = r.groups.parseInvite(code)!!
        runBlocking { r.groups.requestJoin(info.inviter, info.groupId, info.name) }
        until { shows(s.joinRequestRow(r.phone)) }
        click(s.approve)
        // Also checks that approving clears the request from the pending list.
        until { r.phone in at(p) && r.phone in at(r) && shows(s.participants(3)) && core.pendingJoinRequests.value.none { it.groupId == gid } }
        click(s.leaveGroup)
        // Leaving must reach p too, not only drop the group locally.
        until { core.groups.value.none { it.groupId == gid } && APP_PHONE !in at(p) }
        p.stop(); q.stop(); r.stop()
    }

    /** Chat: call → the peer gets the offer, Cancel → the end; ⏱ sets the conversation's TTL. */
    @Test fun chatCallAndTtl() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        open(p.phone)
        until { shows(s.callButtonVoice) }
        click(s.callButtonVoice)
        until { p.signals.any { it.message is CallOffer } && shows(s.calling) }
        // callUuid is an array, so it is compared by content; == would compare identity.
        val uuid = p.signals.firstNotNullOf { it.message as? CallOffer }.callUuid
        click(s.cancel)
        until { p.signals.any { (it.message as? CallEnd)?.callUuid?.contentEquals(uuid) == true } && shows(s.callButtonVoice) }
        // From off to 5 minutes, which conversationTtl reports in seconds (300).
        click("⏱ " + s.ttlOff); click(s.ttl5min)
        until { core.conversationTtl(p.phone) == 300 && shows("⏱ " + s.ttl5min) }
        p.stop()
    }

    /** About: a newer version on the relay is offered; "Later" dismisses it. */
    @Test fun aboutUpdateOffer() {
        val ctx = TestWorld.app().appContext
        val installed = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        val dir = TestWorld.updatesDir
        // The relay offers installed + 1, so it is always newer than this build. "2.0" is the name
        // the offer shows.
        File(dir, "version").writeText("${installed + 1}\n2.0"); File(dir, "app.apk").writeBytes(ByteArray(16))
        try {
            // Reset before opening, so About starts without an offer left by another test.
            Updater.state.value = Updater.State.Idle
            open(null)
            until { shows(s.groups) }
            click("Zalnemex"); click(s.checkUpdates)
            val offer = s.updateAvailable + ": " + s.newVersion("2.0")
            until { shows(offer) }
            click(s.later)
            until { Updater.state.value == Updater.State.Idle && !shows(offer) }
        } finally {
            // Emptied even on failure, so later update checks in this sandbox find nothing to
            // offer.
            dir.listFiles()!!.forEach { it.delete() }
            Updater.state.value = Updater.State.Idle
        }
    }

    /** An incoming video call offers both answers: audio only answers without our camera, with video turns it on. */
    @Test fun videoCallAnswers() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        open(p.phone)
        fun answer(label: String): Boolean {
            // call() returns only after the app answers, so it runs on p's scope while the test
            // clicks.
            val d = p.scope.async { p.calls.call(APP_PHONE, p.scope, video = true) }
            until { shows(s.answerWithVideo) && shows(s.answerAudioOnly) }
            click(label)
            val pc = runBlocking { d.await() }
            until { core.activeCall.value?.callUuid?.contentEquals(pc.callUuid) == true && shows(s.callHangup) }
            // The video flag of p's latest CallAnswer is the one this answer sent.
            return (p.signals.last { it.message is CallAnswer }.message as CallAnswer).video
        }
        assertFalse(answer(s.answerAudioOnly))
        // Audio only: our camera stays off, and no VideoStart is ever sent.
        assertFalse(core.localCameraOn.value || p.signals.any { it.message is VideoStart })
        click(s.callHangup)
        // The first call must be over before the second offer arrives.
        until { core.activeCall.value == null }
        assertTrue(answer(s.answerWithVideo))
        until { core.localCameraOn.value && p.signals.any { it.message is VideoStart } }
        p.stop()
    }

    /**
     * 1:1 video call: our preview's and the peer's picture's surfaces reach the video engine (and leave it with the
     * picture); zoom and the camera switch reach the camera; the statistics open and close.
     */
    @Test fun videoCallOnScreen() {
        val core = TestWorld.app()
        addCameras(core.appContext)
        val p = TestWorld.peer()
        open(p.phone)
        click(s.callButtonVideo)
        waitUntil { p.signals.any { it.message is CallOffer } }
        val offer = p.signals.last { it.message is CallOffer }.message as CallOffer
        val pc = runBlocking { p.calls.accept(IncomingCall(APP_PHONE, offer), p.scope, video = true) }
        until { core.localCameraOn.value && shows(s.waitingForVideo) }
        surfaces.update()
        // Private fields are read by name, so renaming them in the engine breaks this test.
        val engine = getField<Any>(AppCore, "videoEngine")
        val camera = getField<Any>(engine, "camera")
        val decoder = getField<Any>(engine, "decoder")
        // Only our preview is on screen yet, so exactly one surface has been given.
        val local = surfaces.given.values.single()
        assertSame(local, getField(camera, "preview"))
        runBlocking { p.calls.sendVideoStart(pc) }
        until { core.remoteVideoOn.value && !shows(s.waitingForVideo) }
        surfaces.update()
        // The one surface added once the peer's video started belongs to the decoder.
        assertSame((surfaces.given.values - local).single(), getField(decoder, "surface"))
        click("🔍+")
        // Each 🔍+ raises zoom; the first step gives 1.5. The camera switch resets it to 1.0.
        until { core.videoZoom.value == 1.5f && shows("1.5×") }
        click("🔄")
        until { core.videoZoom.value == 1f && shows("1.0×") }
        // The camera starts on the front one, so after 🔄 front is false.
        assertFalse(getField(camera, "front"))
        click(s.callStatsTitle)
        until { shows(s.statEncryption) && shows(pc.fingerprint) }
        click(s.callStatsTitle)
        until { !shows(s.statEncryption) }
        runBlocking { p.calls.sendVideoStop(pc) }
        until { shows(s.remoteCameraOff) }
        surfaces.update()
        // When the peer's video stops, the decoder lets its surface go.
        assertNull(getField(decoder, "surface"))
        p.stop()
    }

    /** Group video call: our preview and each sender's picture hand their surfaces to the group engine; 🔄 switches. */
    @Test fun groupCallVideoOnScreen() {
        val core = TestWorld.app()
        addCameras(core.appContext)
        val p = TestWorld.peer()
        val gid = newGroup(p)
        open(gid, true)
        click(s.callButtonVideo)
        until { core.groupCameraOn.value && shows(s.waitingForVideo) }
        surfaces.update()
        val engine = getField<Any>(AppCore, "groupVideoEngine")
        val camera = getField<Any>(engine, "camera")
        val local = surfaces.given.values.single()
        assertSame(local, getField(camera, "preview"))
        click("🔄")
        assertFalse(getField(camera, "front"))
        val call = core.activeGroupCall.value!!
        waitUntil { p.signals.any { (it.message as? GroupCallInvite)?.callUuid?.contentEquals(call.callUuid) == true } }
        val pc = runBlocking { p.groupCalls.join(call.callUuid, gid, p.scope) }
        // A frame every 200 ms keeps p counted as a sender; cancelling stops the frames so that p
        // drops out.
        val sending = p.scope.launch { while (true) { pc.sendVideoFrame(ByteArray(8), false, false, 0); delay(200) } }
        until { core.groupVideoSenders.value.size == 1 && !shows(s.waitingForVideo) }
        val id = core.groupVideoSenders.value.single()
        // Sender ids are per call; phoneOf maps this one back to p.
        assertEquals(p.phone, call.phoneOf(id))
        surfaces.update()
        // Kept after sending stops, so the check below can see this decoder released its surface.
        val decoder = getField<Map<Int, Any>>(engine, "decoders")[id]
        assertSame((surfaces.given.values - local).single(), getField(decoder, "surface"))
        sending.cancel()
        until { core.groupVideoSenders.value.isEmpty() && shows(s.waitingForVideo) }
        surfaces.update()
        assertNull(getField(decoder, "surface"))
        runBlocking { p.groupCalls.leave(pc) }
        p.stop()
    }
}
