package pl.zalnemex.app

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import pl.zalnemex.TestWorld
import pl.zalnemex.TestWorld.APP_PHONE
import pl.zalnemex.TestWorld.waitUntil
import pl.zalnemex.protocol.FingerprintCardWire
import pl.zalnemex.protocol.GroupJoinRequest
import pl.zalnemex.protocol.GroupText

/** Issues 6 and 7: MainActivity's gates, the home screen and the Nav screens, driven through their semantics nodes. */
@RunWith(RobolectricTestRunner::class)
// Tall, so the lazy lists compose every row the tests look for (a wider screen makes popups loop). The instrumented
// package holds no classes: it only gives these tests a sandbox of their own (their own AppCore and TestWorld), away
// from main-thread state other classes' activities leave behind, which would stall Compose here.
@Config(qualifiers = "h3000dp", instrumentedPackages = ["pl.zalnemex.ui"])
class UiJobsTest {
    private val s get() = AppCore.str()

    private var activity: ActivityController<MainActivity>? = null

    /**
     * Ready once either the home screen or the registration gate shows.
     */
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        .also { activity = it; until { shows(s.groups) || shows(s.enterPhonePrompt) } }

    @After fun close() {
        activity?.pause()?.stop()?.destroy()
        drainMainThread()
    }

    /** A new install (another sandbox, so a fresh AppCore): phone → code (a wrong one first) → home. */
    @Test @Config(instrumentedPackages = ["pl.zalnemex.newinstall"])
    fun registrationGate() {
        // Used only for the code it sends; this sandbox's AppCore starts unregistered.
        val relay = TestWorld.relay // server settings only: this AppCore is not registered
        launch()
        assertTrue(shows(s.enterPhonePrompt))
        // The spaced number must come out as APP_PHONE, which the next step waits for.
        type("500 000 001"); click(s.register)
        until { shows(s.otpSentTo(APP_PHONE)) }
        // A code the relay never sent, so the gate must show an error and stay.
        type("12345"); click(s.confirm)
        until { shows(s.errorPrefix("wrong code")) }
        type(relay.codeFor(APP_PHONE)!!); click(s.confirm)
        until { shows(s.groups) }
        assertTrue(AppCore.config.value!!.registered)
    }

    /** With the app lock on, a stop and start lock the app; AppCore.unlock lifts the gate. */
    @Test fun unlockGate() {
        val core = TestWorld.app()
        val ctl = launch()
        // Saved and restored in finally, because later tests in this sandbox share this AppCore.
        val grace = core.lockGraceMinutes.value
        // A grace of 0 minutes makes the stop and start lock at once.
        core.setAppLock(true); core.setLockGraceMinutes(0)
        try {
            ctl.pause().stop(); ctl.start().resume()
            until { shows(s.appLocked) }
            assertTrue(!shows(s.groups) && core.locked.value)
            click(s.unlock)
            // The button alone does not lift the gate here; core.unlock does.
            core.unlock()
            until { shows(s.groups) }
        } finally {
            core.setAppLock(false); core.setLockGraceMinutes(grace)
        }
    }

    /** The phone book: one contact, "Ala", at [number]. */
    class Book : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, proj: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(proj).apply {
                val key = uri.lastPathSegment!!
                // Answers a lookup by the exact number or by any case-insensitive prefix of "Ala".
                // Every column except display_name gets the number.
                if (key == number || "Ala".startsWith(key, true)) addRow(proj!!.map { if (it == "display_name") "Ala" else number })
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
        /**
         * Set before the provider is registered, because a query reads it when it runs.
         */
        companion object { var number = "" }
    }

    /** Home: rows from AppCore, the row menu, archive, search and the phone book, join by code, About. */
    @Test fun home() {
        val core = TestWorld.app()
        val p = TestWorld.peer(); val q = TestWorld.peer()
        Book.number = p.phone
        Robolectric.setupContentProvider(Book::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // A random word, so the search matches only this test's message.
        val word = UUID.randomUUID().toString().take(8)
        p.sendText("hello $word")
        waitUntil { core.messages.value[p.phone].orEmpty().any { it.text == "hello $word" } }
        launch()
        until { shows("Ala") && shows("hello $word") }
        // The empty-groups text shows exactly when AppCore has no groups.
        assertEquals(core.groups.value.isEmpty(), shows(s.noGroups))

        longClick("Ala"); click(s.pin)
        until { p.phone in core.pinned.value && shows("📌 Ala") }
        longClick("Ala"); click(s.muteConv)
        until { p.phone in core.muted.value && shows("📌 Ala 🔇") }
        longClick("Ala"); click(s.archive)
        // has, not shows: no text anywhere may still contain "Ala".
        until { p.phone in core.archived.value && !has("Ala") }
        click("🗄")
        until { shows("Ala 🔇") && shows(s.archivedLabel) }
        longClick("Ala"); click(s.unarchive)
        until { p.phone !in core.archived.value && !shows(s.archivedLabel) }

        type(word)
        until { shows("hello $word") }
        click("hello $word")
        until { shows(s.verificationTitle) && shows("Ala") }
        click(s.backArrow)
        type("Ala")
        until { shows(s.writeTo(p.phone)) && shows("✓ Szept") && shows("Ala") }
        type(q.phone)
        click(s.writeTo(q.phone))
        until { shows(s.verificationTitle) && q.phone in core.contacts.value }
        click(s.backArrow)

        click(s.joinByCodeShort)
        until { shows(s.joinByCodeInfo) }
        type("not a code"); click(s.sendRequest)
        until { shows(s.invalidInviteCode) }
        // p's group has no members, so the app can only join it by the code.
        val gid = runBlocking { p.groups.create("club $word", emptyList()) }.groupId
        type(p.groups.inviteCode(gid)!!); click(s.sendRequest)
        until { shows(s.joinRequestSent("club $word")) }
        waitUntil { p.signals.any { (it.message as? GroupJoinRequest)?.groupId == gid } }
        click(s.ok)

        Updater.state.value = Updater.State.Idle
        click("Zalnemex")
        until { shows(s.checkUpdates) }
        click(s.checkUpdates)
        // Any outcome passes, because the relay may or may not hold an update.
        until { shows(s.updateCheckFailed) || shows(s.updateUpToDate) || has(s.updateAvailable) }
        Updater.state.value = Updater.State.Idle
        click(s.backArrow)
        until { shows(s.groups) }
        p.stop(); q.stop()
    }

    /** Chat: send, the message menu (react, edit, star, delete for everyone); Verify: the scanned payload, mark verified. */
    @Test fun chatAndVerify() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        // A message without an id gets no menu, so the react step would find nothing.
        runBlocking { p.client.sendText(APP_PHONE, "hi there", id = "in-1") } // an id, so the message has a menu
        waitUntil { core.messages.value[p.phone].orEmpty().any { it.text == "hi there" } }
        val ctl = launch()
        click(p.phone)
        until { shows(s.verificationTitle) && shows("hi there") }
        longClick("hi there"); click("👍")
        waitUntil { p.reactions.any { it.add && it.emoji == "👍" } }
        type("mine 1"); click(s.send)
        waitUntil { p.texts.any { it.text == "mine 1" } }
        until { shows("mine 1") }
        longClick("mine 1"); click(s.edit); type("mine 2"); click(s.send)
        waitUntil { p.edits.any { it.text == "mine 2" } }
        longClick("mine 2"); click(s.star)
        until { core.messages.value[p.phone]!!.single { it.text == "mine 2" }.starred && has("⭐") }
        longClick("mine 2"); click(s.deleteForAll)
        // Deleting for everyone reaches the peer as an edit with null text.
        waitUntil { p.edits.any { it.text == null } }
        until { shows(s.messageDeleted) }

        click(s.verificationTitle)
        until { shows(core.safetyNumber(p.phone)!!) }
        type("garbage"); click(s.confirm)
        until { shows(s.wrongCode) }
        // The peer's own card, encoded the way a scan delivers it, is the payload that verifies.
        type(Base64.getEncoder().encodeToString(FingerprintCardWire.encode(p.client.myCard()))); click(s.confirm)
        until { p.phone in core.verifiedContacts.value && shows(s.unverifyBtn) }
        click(s.unverifyBtn)
        until { p.phone !in core.verifiedContacts.value && shows(s.markVerified) }
        click(s.markVerified)
        until { p.phone in core.verifiedContacts.value }
        ctl.get().onBackPressedDispatcher.onBackPressed()
        until { shows(s.groups) }
        p.stop()
    }

    /** New group → its GroupChat: send; GroupSettings: rename; the home list's group row; a notification's intent. */
    @Test fun newGroupChatAndSettings() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        core.addContact(p.phone)
        val name = "crew " + UUID.randomUUID().toString().take(8)
        val ctl = launch()
        click(s.newGroupShort)
        until { shows(s.createGroup) }
        type(name); click(p.phone); click(s.createGroup)
        until { shows(name) && shows(s.groupSettings) }
        val gid = core.groups.value.single { it.name == name }.groupId
        // Waits until p holds the group, so that p receives the group text.
        waitUntil { p.groups.snapshot(gid)?.members?.contains(p.phone) == true }
        type("yo all"); click(s.send)
        waitUntil { p.signals.any { (it.message as? GroupText)?.let { m -> m.groupId == gid && m.text == "yo all" } == true } }
        click(s.groupSettings)
        until { shows(s.changeName) }
        type("$name!"); click(s.changeName)
        waitUntil { core.groups.value.single { it.groupId == gid }.name == "$name!" && p.groups.snapshot(gid)?.name == "$name!" }
        click(s.backArrow)
        until { shows("$name!") }
        click("$name!")
        until { shows(s.groupSettings) }
        ctl.get().onBackPressedDispatcher.onBackPressed()
        until { shows(s.groups) }
        // Delivered to the running activity, which must open the group as a notification's tap
        // does.
        ctl.newIntent(Intent().putExtra(Notifications.EXTRA_CONV, gid).putExtra(Notifications.EXTRA_GROUP, true)) // a notification's tap
        until { shows(s.groupSettings) }
        p.stop()
    }
}
