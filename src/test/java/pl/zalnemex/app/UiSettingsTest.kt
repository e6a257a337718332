package pl.zalnemex.app

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Issue 14: the settings on the About screen, and an identity backup restored at registration. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp", instrumentedPackages = ["pl.zalnemex.ui"]) // UiJobsTest's sandbox
class UiSettingsTest {
    private val s get() = AppCore.str()
    /**
     * Kept so close() can tear the activity down; it stays null in a test that never launches one.
     */
    private var activity: ActivityController<MainActivity>? = null

    /** MainActivity, its permission request taken away (the pickers come after it). */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
        .also { activity = it; shadowOf(it.get()).nextStartedActivityForResult }

    /** MainActivity, on the About screen. */
    private fun about() {
        launch()
        // The app opens on the groups list; clicking before it shows would find no "Zalnemex"
        // node.
        until { shows(s.groups) }
        click("Zalnemex")
        until { shows(s.settingsSection) }
    }

    @After fun close() {
        // Each launched activity is paused, stopped and destroyed, and queued main-thread work is
        // run, so nothing carries over into the next test.
        activity?.pause()?.stop()?.destroy()
        drainMainThread()
    }

    /** Answers the picker the app started (its [action]) as the system would, with [data]. */
    private fun answer(action: String, data: Intent) {
        val a = shadowOf(activity!!.get())
        // The app starts the picker asynchronously, so the request is waited for rather than read
        // at once.
        until { a.peekNextStartedActivityForResult() != null }
        val req = a.nextStartedActivityForResult
        // A picker of the wrong kind fails here, not later as a missing alert.
        assertEquals(action, req.intent.action)
        a.receiveResult(req.intent, Activity.RESULT_OK, data)
        // Lets the screen process the result before the caller checks it.
        frame()
    }

    private fun file(f: File) = Intent().setData(Uri.fromFile(f))

    /** A new document the picker hands out: what the app writes to it lands in [f]. */
    private fun doc(f: File) = Intent().setData(Uri.parse("content://docs/" + f.name)).also {
        // Robolectric's resolver hands this stream out for the URI, so whatever the app writes
        // ends up in f.
        shadowOf(activity!!.get().contentResolver).registerOutputStream(it.data!!, FileOutputStream(f))
    }

    /** [button] → the picker hands over [f] → the password dialog shows [asked] → [pw] and OK. */
    private fun restore(button: String, f: File, asked: String, pw: String) {
        click(button)
        answer(Intent.ACTION_OPEN_DOCUMENT, file(f))
        until { shows(asked) }
        type(pw); click(s.ok)
    }

    /** Whether the screen shows the switch of the row titled [title] on. */
    private fun switchOn(title: String): Boolean {
        // Climbs from the title's text node to the first ancestor that carries a toggle state; if
        // the root is reached without one, n!! throws.
        var n = nodes().first { it.text() == title }.parent
        while (SemanticsProperties.ToggleableState !in n!!.config) n = n.parent
        return n.config[SemanticsProperties.ToggleableState] == ToggleableState.On
    }

    /** Language, the switches and the lock's grace time set AppCore's values; the screen follows. */
    @Test fun languageSwitchesAndGrace() {
        val core = TestWorld.app()
        // Saved here and put back in finally, so later tests see the language and grace time they
        // started with.
        val lang = core.lang.value
        val grace = core.lockGraceMinutes.value
        about()
        try {
            click(s.languageEnglish)
            until { core.lang.value == Lang.EN && shows(En.settingsSection) }
            click(s.languagePolish)
            until { core.lang.value == Lang.PL && shows(Pl.settingsSection) && shows(Pl.readReceiptsTitle) }
            for ((title, value) in listOf(s.readReceiptsTitle to core.sendReadReceipts, s.showStatusTitle to core.sharePresence,
                s.screenProtectionTitle to core.screenSecure, s.appLockTitle to core.appLockEnabled,
                s.callHistoryTitle to core.saveCallHistory)) {
                val was = value.value
                // Each switch is flipped and then flipped back, so the test leaves every value as
                // it found it; both AppCore and the drawn switch must agree.
                click(title); until { value.value == !was && switchOn(title) == !was }
                click(title); until { value.value == was && switchOn(title) == was }
            }
            // The first node with SetProgress is taken as the grace slider; its action is called
            // with 5 directly instead of dragging.
            nodes().first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!(5f)
            until { core.lockGraceMinutes.value == 5 }
        } finally {
            core.setLang(lang); core.setLockGraceMinutes(grace)
        }
    }

    /** A PIN sets the registration lock (a new install of the number is asked for it); its switch turns it off. */
    @Test fun registrationLock() {
        val core = TestWorld.app()
        val newInstall = TestWorld.Peer(APP_PHONE)
        about()
        try {
            // The PIN is typed into the field before the button reads it.
            type("1234"); click(s.setRegLockPin)
            until { core.regLockEnabled.value && switchOn(s.regLockTitle) }
            runBlocking {
                core.client!!.opkCount() // a reply on the same connection: the relay has the lock
                newInstall.client.register()
                // The new install uses the code the relay issued for the same number, so the relay
                // must demand the lock.
                assertTrue(newInstall.client.confirm(TestWorld.relay.codeFor(APP_PHONE)!!, newInstall.keys).regLockRequired)
            }
            click(s.regLockTitle)
            // The stored flag is checked too; its default is true, so a missing key would also
            // fail.
            until { !core.regLockEnabled.value && !core.prefs().getBoolean("regLock", true) }
        } finally {
            // Turned off even when the test fails, so other tests can still register this number.
            core.disableRegLock()
            newInstall.stop()
        }
    }

    /** Export identity: password → the file picker (returning from it doesn't lock) → the backup of this account; a failed write. */
    @Test fun identityExport() {
        val core = TestWorld.app()
        val grace = core.lockGraceMinutes.value
        val out = File.createTempFile("identity", ".bak")
        about()
        try {
            // With the lock on and a grace of 0, any stop would lock at once; this is what makes
            // the picker round trip below meaningful.
            core.setAppLock(true); core.setLockGraceMinutes(0)
            click(s.exportIdentity); type("secret1"); click(s.ok)
            val ctl = activity!!
            until { shadowOf(ctl.get()).peekNextStartedActivityForResult() != null }
            ctl.pause().stop(); ctl.start().resume() // the picker in front, then back
            assertFalse(core.locked.value)
            answer(Intent.ACTION_CREATE_DOCUMENT, doc(out))
            until { core.alert.value == s.identitySaved }
            // The backup must open with the same password and name this account; a wrong password
            // would make the !! throw.
            assertEquals(APP_PHONE, IdentityBackup.import(out.readBytes(), "secret1".toCharArray())!!.first)
            core.dismissAlert()
            click(s.exportIdentity); type("secret1"); click(s.ok)
            answer(Intent.ACTION_CREATE_DOCUMENT, Intent().setData(Uri.parse("content://none/x"))) // no provider: the write fails
            // Matched on the prefix only, because the text after it depends on the write error.
            until { core.alert.value?.startsWith(s.saveFailed("")) == true }
        } finally {
            core.dismissAlert(); core.setAppLock(false); core.setLockGraceMinutes(grace)
        }
    }

    /** Export chats → clear all history (confirmed) → restore from the file: an unreadable file, a wrong password, the right one. */
    @Test fun chatBackupClearAndRestore() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        // A random text, so the checks cannot match a message left over from another test.
        val word = UUID.randomUUID().toString()
        p.sendText(word)
        waitUntil { core.messages.value[p.phone].orEmpty().any { it.text == word } }
        val out = File.createTempFile("chats", ".bak")
        about()
        click(s.exportChats); type("secret2"); click(s.ok)
        answer(Intent.ACTION_CREATE_DOCUMENT, doc(out))
        until { core.alert.value == s.historySaved }
        core.dismissAlert()
        click(s.clearAllHistoryBtn)
        until { shows(s.clearAllHistoryWarn) }
        click(s.yes)
        until { core.messages.value.isEmpty() }
        click(s.restoreChatsFromBackup)
        // A file that does not exist fails on reading, before any password is asked for.
        answer(Intent.ACTION_OPEN_DOCUMENT, file(File(out.path + ".missing")))
        until { core.alert.value == s.fileReadFailed }
        core.dismissAlert()
        restore(s.restoreChatsFromBackup, out, s.chatBackupMergeInfo, "wrong-pw")
        until { core.alert.value == s.wrongPasswordOrFile }
        core.dismissAlert()
        restore(s.restoreChatsFromBackup, out, s.chatBackupMergeInfo, "secret2")
        // The restored history must contain the message again, not only show the alert.
        until { core.alert.value == s.chatsRestored && core.messages.value[p.phone].orEmpty().any { it.text == word } }
        core.dismissAlert()
        p.stop()
    }

    /** Battery exemption; message sound → the channel's system settings (or channelSettingsFailed); call ringtone → AppCore. */
    @Test fun batteryAndSounds() {
        val core = TestWorld.app()
        val app = RuntimeEnvironment.getApplication()
        // The current group ringtone is saved and put back in finally.
        val was = core.callRingtone(true)
        val power = shadowOf(core.appContext.getSystemService(PowerManager::class.java))
        // Starts with the exemption off, so the screen shows the warning first.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        about()
        val a = shadowOf(activity!!.get())
        click(s.batteryDisableBtn)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, a.nextStartedActivity.action)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        // The screen checks the exemption again only on resume, so the flag alone would not change
        // it.
        activity!!.pause().resume()
        until { shows(s.batteryOk) && !shows(s.batteryWarn) }

        click(s.soundMsgPeople)
        val ch = a.nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, ch.action)
        assertEquals(Notifications.CH_MESSAGES, ch.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        shadowOf(app).checkActivities(true) // no activity takes the intent
        try {
            click(s.soundMsgGroups)
            until { core.alert.value == s.channelSettingsFailed }
        } finally {
            shadowOf(app).checkActivities(false); core.dismissAlert()
        }

        // Any content URI will do; the test only checks that AppCore stores it as given.
        val tone = "content://media/internal/audio/media/7"
        try {
            click(s.ringtoneGroups)
            answer(RingtoneManager.ACTION_RINGTONE_PICKER, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(tone)))
            until { core.callRingtone(true) == tone && core.alert.value == s.ringtoneSet }
        } finally {
            core.setCallRingtone(true, was); core.dismissAlert()
        }
    }

    /** A new install restores an identity backup (a wrong password first) and comes up as that account. */
    @Test @Config(instrumentedPackages = ["pl.zalnemex.restore"]) // a fresh AppCore
    fun restoreAtRegistration() {
        // The peer is stopped, so only the restored install uses its account.
        val owner = TestWorld.peer().apply { stop() }
        val backup = File.createTempFile("identity", ".bak")
        backup.writeBytes(IdentityBackup.export(owner.phone, owner.keys.serialize(), "secret3".toCharArray()))
        launch()
        until { shows(s.enterPhonePrompt) }
        restore(s.restoreFromIdentityBackup, backup, s.identityBackupPassword, "wrong-pw")
        // A wrong password keeps the registration screen up with the error shown.
        until { shows(s.wrongPasswordOrFile) }
        restore(s.restoreFromIdentityBackup, backup, s.identityBackupPassword, "secret3")
        until { shows(s.groups) }
        waitUntil { AppCore.client?.connected == true }
        assertEquals(owner.phone, AppCore.config.value!!.phone)
    }
}
