package pl.zalnemex.app

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.zalnemex.TestWorld
import pl.zalnemex.TestWorld.APP_PHONE
import pl.zalnemex.TestWorld.waitUntil
import pl.zalnemex.protocol.GroupJoinRejected
import pl.zalnemex.protocol.GroupJoinRequest
import pl.zalnemex.protocol.GroupText

/** Creates a group through AppCore with [members] and returns its id once every end holds it. */
internal fun newGroup(vararg members: TestWorld.Peer): String {
    // A random name keeps the lookup below from matching groups left behind by earlier tests that
    // share AppCore.
    val name = "g-" + UUID.randomUUID()
    runBlocking { AppCore.createGroup(name, members.map { it.phone }) }
    waitUntil { AppCore.groups.value.any { it.name == name } }
    // The id is read back from AppCore's list by the unique name. single fails if the name matched
    // twice.
    val gid = AppCore.groups.value.single { it.name == name }.groupId
    // Each member is waited on separately. A member's snapshot stays null until its own
    // GroupManager holds the group.
    members.forEach { p -> waitUntil { p.groups.snapshot(gid)?.name == name } }
    return gid
}

/** Group jobs through AppCore; the other members are plain clients with their own GroupManager. */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    @Test fun createAndSendGroup() {
        TestWorld.app()
        val p = TestWorld.peer()
        val gid = newGroup(p)
        // Members are kept sorted, and the creating app is the only admin.
        assertEquals(listOf(APP_PHONE, p.phone).sorted(), p.groups.snapshot(gid)!!.members)
        assertTrue(p.groups.snapshot(gid)!!.isAdmin(APP_PHONE) && !p.groups.snapshot(gid)!!.isAdmin(p.phone))
        AppCore.sendGroup(gid, "hi all")
        waitUntil { p.signals.any { (it.message as? GroupText)?.let { m -> m.groupId == gid && m.text == "hi all" } == true } }
        waitUntil { AppCore.groupMessages.value[gid].orEmpty().any { it.fromMe && !it.pending } }
        // a text naming the group from someone outside it is dropped
        val q = TestWorld.peer()
        runBlocking { q.client.sendSignal(APP_PHONE, GroupText(gid, "gt-0", "not a member", System.currentTimeMillis())) }
        // Nothing signals that the outsider's text was handled, so a fixed pause gives it time
        // before the member's text is sent.
        Thread.sleep(200)
        runBlocking { p.groups.sendText(gid, "yo", msgId = "gt-1") }
        // An incoming group text is shown with its sender in front, so only the ": yo" ending is
        // matched.
        waitUntil { AppCore.groupMessages.value[gid].orEmpty().any { it.id == "gt-1" && !it.fromMe && it.text.endsWith(": yo") } }
        assertTrue(AppCore.groupMessages.value[gid].orEmpty().none { it.id == "gt-0" })
        p.stop(); q.stop()
    }

    @Test fun renameGroup() {
        TestWorld.app()
        val p = TestWorld.peer()
        val gid = newGroup(p)
        AppCore.renameGroup(gid, "renamed")
        waitUntil { p.groups.snapshot(gid)?.name == "renamed" }
        waitUntil { AppCore.groups.value.single { it.groupId == gid }.name == "renamed" }
        p.stop()
    }

    @Test fun membersAndAdmins() {
        TestWorld.app()
        val p = TestWorld.peer(); val q = TestWorld.peer()
        val gid = newGroup(p)
        AppCore.addGroupMembers(gid, listOf(q.phone))
        waitUntil { q.phone in p.groups.snapshot(gid)!!.members && q.groups.snapshot(gid) != null }
        AppCore.setGroupAdmin(gid, p.phone, true)
        waitUntil { p.groups.snapshot(gid)!!.admins.contains(p.phone) }
        AppCore.removeGroupMember(gid, q.phone)
        waitUntil { q.phone !in p.groups.snapshot(gid)!!.members }
        // the removed member learns it is out
        waitUntil { q.groups.snapshot(gid) == null }
        waitUntil { AppCore.groups.value.single { it.groupId == gid }.members == listOf(APP_PHONE, p.phone).sorted() }
        p.stop(); q.stop()
    }

    /** Our invite code: the peer asks to join, we approve one request and reject another. */
    @Test fun inviteCodeApproveAndReject() {
        TestWorld.app()
        val p = TestWorld.peer(); val q = TestWorld.peer()
        // With no members, the group holds only the app, so approving p leaves exactly the app and
        // p.
        val gid = newGroup()
        val info = p.groups.parseInvite(AppCore.groupInviteCode(gid)!!)!!
        assertEquals(APP_PHONE, info.inviter)
        runBlocking {
            p.groups.requestJoin(info.inviter, info.groupId, info.name)
            q.groups.requestJoin(info.inviter, info.groupId, info.name)
        }
        waitUntil { AppCore.pendingJoinRequests.value.count { it.groupId == gid } == 2 }
        val pending = AppCore.pendingJoinRequests.value.filter { it.groupId == gid }
        AppCore.approveJoinRequest(pending.single { it.from == p.phone })
        AppCore.rejectJoinRequest(pending.single { it.from == q.phone })
        // No wait is needed: approving or rejecting removes the request from the pending list at
        // once.
        assertTrue(AppCore.pendingJoinRequests.value.none { it.groupId == gid })
        waitUntil { p.groups.snapshot(gid)?.members == listOf(APP_PHONE, p.phone).sorted() }
        waitUntil { q.signals.any { (it.message as? GroupJoinRejected)?.groupId == gid } }
        // This is checked only after the rejection has arrived, so q had its chance to receive the
        // group.
        assertTrue(q.groups.snapshot(gid) == null)
        p.stop(); q.stop()
    }

    /** A peer's invite code: we ask to join; the peer rejects once (we see it), then approves. */
    @Test fun joinGroupByCode() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        // The peer creates the group alone, so it is the only end that can approve or reject.
        val gid = runBlocking { p.groups.create("peers", emptyList()) }.groupId
        // A string that is not an invite code is refused with false, and no request is sent.
        assertFalse(core.joinGroupByCode("not a code"))
        assertTrue(core.joinGroupByCode(p.groups.inviteCode(gid)!!))
        assertEquals(core.str().joinRequestSent("peers"), core.alert.value)
        waitUntil { p.signals.any { it.from == APP_PHONE && (it.message as? GroupJoinRequest)?.groupId == gid } }
        runBlocking { p.groups.rejectJoin(APP_PHONE, gid, "peers") }
        waitUntil { core.alert.value == core.str().joinRejected("peers") }
        core.dismissAlert()
        runBlocking { p.groups.approveJoin(gid, APP_PHONE) }
        waitUntil { core.groups.value.any { it.groupId == gid && APP_PHONE in it.members } }
        p.stop()
    }

    @Test fun leaveGroup() {
        TestWorld.app()
        val p = TestWorld.peer()
        val gid = newGroup(p)
        runBlocking { AppCore.leaveGroup(gid) }
        waitUntil { AppCore.groups.value.none { it.groupId == gid } }
        // Leaving removes the group from the app, and the peer's copy keeps only the peer.
        waitUntil { p.groups.snapshot(gid)?.members == listOf(p.phone) }
        p.stop()
    }
}
