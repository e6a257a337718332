package pl.zalnemex.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import pl.zalnemex.TestWorld
import pl.zalnemex.TestWorld.APP_PHONE
import pl.zalnemex.protocol.CallEnd
import pl.zalnemex.protocol.CallOffer

/** Issue 7: GroupSettings, the chat's call and ⏱ controls, About's update offer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp", instrumentedPackages = ["pl.zalnemex.ui"]) // UiJobsTest's sandbox
class UiControlsTest {
    private val s get() = AppCore.str()
    private var activity: ActivityController<MainActivity>? = null

    /** MainActivity, on [conv] as after a notification's tap. */
    private fun open(conv: String?, group: Boolean = false) = Robolectric.buildActivity(MainActivity::class.java,
        Intent().putExtra(Notifications.EXTRA_CONV, conv).putExtra(Notifications.EXTRA_GROUP, group)).setup().also { activity = it }

    @After fun close() {
        activity?.pause()?.stop()?.destroy()
        drainMainThread()
    }

    /** Clicks [t] in the row of [label]. */
    private fun clickIn(label: String, t: String) {
        val n = nodes().last { it.text()?.startsWith(label) == true }
        val after = n.parent!!.children.let { c -> c.drop(c.indexOfFirst { it.id == n.id } + 1) }
        act(after.first { b -> b.children.any { it.text() == t } }, SemanticsActions.OnClick)
    }

    /** GroupSettings: add a contact, admin, remove, the invite code, approve a request, leave. */
    @Test fun groupSettings() {
        val core = TestWorld.app()
        val (p, q, r) = List(3) { TestWorld.peer() }
        core.addContact(q.phone)
        val gid = newGroup(p)
        fun at(c: TestWorld.Peer) = c.groups.snapshot(gid)?.members.orEmpty()
        open(gid, true)
        until { shows(s.groupSettings) }
        click(s.groupSettings); until { shows(q.phone) }
        clickIn(q.phone, s.addLower)
        until { q.phone in at(p) && q.phone in at(q) && shows(s.participants(3)) }
        clickIn(p.phone, "+ admin")
        until { p.groups.snapshot(gid)!!.isAdmin(p.phone) && shows("${p.phone} ★") }
        clickIn(q.phone, s.removeLower)
        until { at(q).isEmpty() && q.phone !in at(p) && shows(s.participants(2)) }
        click(s.inviteShareCode)
        val code = core.groupInviteCode(gid)!!
        until { shows(code) }
        val info = r.groups.parseInvite(code)!!
        runBlocking { r.groups.requestJoin(info.inviter, info.groupId, info.name) }
        until { shows(s.joinRequestRow(r.phone)) }
        click(s.approve)
        until { r.phone in at(p) && r.phone in at(r) && shows(s.participants(3)) && core.pendingJoinRequests.value.none { it.groupId == gid } }
        click(s.leaveGroup)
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
        val uuid = p.signals.firstNotNullOf { it.message as? CallOffer }.callUuid
        click(s.cancel)
        until { p.signals.any { (it.message as? CallEnd)?.callUuid?.contentEquals(uuid) == true } && shows(s.callButtonVoice) }
        click("⏱ " + s.ttlOff); click(s.ttl5min)
        until { core.conversationTtl(p.phone) == 300 && shows("⏱ " + s.ttl5min) }
        p.stop()
    }

    /** About: a newer version on the relay is offered; "Later" dismisses it. */
    @Test fun aboutUpdateOffer() {
        val ctx = TestWorld.app().appContext
        val installed = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        val dir = TestWorld.updatesDir
        File(dir, "version").writeText("${installed + 1}\n2.0"); File(dir, "app.apk").writeBytes(ByteArray(16))
        try {
            Updater.state.value = Updater.State.Idle
            open(null)
            until { shows(s.groups) }
            click("Zalnemex"); click(s.checkUpdates)
            val offer = s.updateAvailable + ": " + s.newVersion("2.0")
            until { shows(offer) }
            click(s.later)
            until { Updater.state.value == Updater.State.Idle && !shows(offer) }
        } finally {
            dir.listFiles()!!.forEach { it.delete() }
            Updater.state.value = Updater.State.Idle
        }
    }
}
