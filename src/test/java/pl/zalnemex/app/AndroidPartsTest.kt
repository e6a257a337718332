package pl.zalnemex.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.Looper
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pl.zalnemex.TestWorld
import pl.zalnemex.TestWorld.APP_PHONE
import pl.zalnemex.TestWorld.waitUntil
import pl.zalnemex.client.CallRejectedException
import pl.zalnemex.protocol.CallEnd

/** Issue 5: the service's notifications, their actions through CallActionReceiver, the ringer, and the self-update. */
@RunWith(RobolectricTestRunner::class)
class AndroidPartsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun pace() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); return n }
        })
        ShadowAudioTrack.enableIllegalStateOnPlay(true) // no spinning audio loops: calls here are about their notifications
    }

    @After fun cleanUp() {
        // Ends any call a failed test left behind, so the next test starts with none.
        AppCore.endCall(); AppCore.rejectCall(); AppCore.rejectGroupCall()
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
    }

    /** The service as the app starts it (push wake → ZalnemexService.start), created by Robolectric. */
    private fun service(): ZalnemexService {
        // Starts the service through the app's own push-wake path, then builds it from the intent
        // that path queued.
        AppCore.onPushWake(AppCore.appContext)
        val intent = shadowOf(AppCore.appContext as Application).nextStartedService
        assertEquals(ZalnemexService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(ZalnemexService::class.java, intent).create().get()
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    /**
     * Returns null when no notification with that id is posted, which the waits below rely on.
     */
    private fun ZalnemexService.notification(id: Int) = shadowOf(getSystemService(NotificationManager::class.java)).getNotification(id)

    /** Fires a notification action and checks it goes to CallActionReceiver with [action]. */
    private fun Notification.fire(i: Int, action: String) {
        val pi = actions[i].actionIntent
        // The saved intent is checked before sending, so the target and action are verified apart
        // from what the receiver does.
        val sent = shadowOf(pi).savedIntent
        assertEquals(CallActionReceiver::class.java.name, sent.component!!.className)
        assertEquals(action, sent.action)
        pi.send()
    }

    /**
     * Ringer's private fields are read by reflection from the Ringer object. Renaming "player" or
     * "tone" breaks these checks.
     */
    private fun ringer(field: String): Any? = Ringer::class.java.getDeclaredField(field).apply { isAccessible = true }.get(Ringer)
    private fun ringing() = ringer("player") as MediaPlayer?

    @Test fun serviceCallNotificationsAndRinger() {
        val core = TestWorld.app()
        val svc = service()
        val fg = shadowOf(svc)
        // Notification ids here: 1 is the foreground one, 2 rings a 1:1 call, 3 rings a group
        // call, and 4 follows a finished install.
        assertEquals(1, fg.lastForegroundNotificationId)
        assertEquals(core.str().notifConnected, fg.lastForegroundNotification.text())
        // Gives the default ringtone a 1000 ms entry in ShadowMediaPlayer, so the ringer can
        // prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(svc, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(1000, 0))

        // 1:1 ringing in the background: notification 2 with answer and decline, and the ringtone loops
        val p = TestWorld.peer()
        var d = p.scope.async { p.calls.call(APP_PHONE, p.scope) }
        waitUntil { svc.notification(2) != null }
        val n = svc.notification(2)
        assertEquals(core.str().incomingCallTitle(p.phone), n.title())
        assertEquals(core.str().voiceCallE2EE, n.text())
        assertTrue(ringing()!!.isLooping && shadowOf(ringing()).state == ShadowMediaPlayer.State.STARTED)
        // answering without the microphone permission opens the app instead
        n.fire(0, CallActionReceiver.ACCEPT)
        waitUntil { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertNotNull(core.incomingCall.value)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        n.fire(0, CallActionReceiver.ACCEPT)
        waitUntil { core.activeCall.value?.peer == p.phone }
        val pc = runBlocking { d.await() }
        waitUntil { svc.notification(2) == null && ringing() == null }
        // in a call: the in-call notification with the microphone type and a hang-up action
        waitUntil { fg.lastForegroundNotification.text() == core.str().notifCallOngoing }
        // While a call is up, the foreground type must include the microphone.
        assertTrue(svc.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0)
        fg.lastForegroundNotification.fire(0, CallActionReceiver.HANGUP)
        waitUntil { core.activeCall.value == null && p.signals.any { (it.message as? CallEnd)?.callUuid?.contentEquals(pc.callUuid) == true } }
        waitUntil { fg.lastForegroundNotification.text() == core.str().notifConnected }

        // decline from the notification
        d = p.scope.async { p.calls.call(APP_PHONE, p.scope) }
        waitUntil { svc.notification(2) != null }
        svc.notification(2).fire(1, CallActionReceiver.REJECT)
        waitUntil { core.incomingCall.value == null }
        assertTrue(runCatching { runBlocking { d.await() } }.exceptionOrNull() is CallRejectedException)
        // dialing out plays the ringback until the call is given up
        core.startCall(p.phone, audio = true)
        waitUntil { ringer("tone") != null }
        core.cancelOutgoingCall()
        waitUntil { ringer("tone") == null }

        // a group call rings on its own id 3 and is declined there
        val gid = newGroup(p)
        val gc = runBlocking { p.groupCalls.startCall(gid, p.scope) }
        waitUntil { svc.notification(3) != null }
        assertNull(svc.notification(2))
        assertEquals(core.str().groupCall, svc.notification(3).title())
        svc.notification(3).fire(1, CallActionReceiver.REJECT_GROUP)
        waitUntil { core.incomingGroupCall.value == null && svc.notification(3) == null }
        runBlocking { p.groupCalls.leave(gc) }
        p.stop()
        svc.onDestroy()
    }

    @Test fun messageNotificationOpensConversation() {
        TestWorld.app()
        val svc = service()
        val p = TestWorld.peer()
        p.sendText("ping")
        val nm = shadowOf(svc.getSystemService(NotificationManager::class.java))
        waitUntil { nm.allNotifications.any { it.text() == "ping" } }
        val intent = shadowOf(nm.allNotifications.single { it.text() == "ping" }.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val ctl = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // nav is a delegated property, so its Compose State sits in the field nav$delegate.
        // Renaming nav breaks this lookup.
        val nav = MainActivity::class.java.getDeclaredField("nav\$delegate").apply { isAccessible = true }
            .get(ctl.get()) as androidx.compose.runtime.State<*>
        assertEquals("Chat(peer=${p.phone})", nav.value.toString())
        ctl.pause().stop().destroy()
        // Lets Compose finish its posted work, so later activities in this sandbox still recompose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Leaves the app marked as in the background, as the notification tests expect.
        AppCore.appInForeground = false
        p.stop()
        svc.onDestroy()
    }

    @Test fun selfUpdate() {
        val core = TestWorld.app()
        val ctx = AppCore.appContext
        val dir = TestWorld.updatesDir
        val installed = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        fun check(version: String?, expect: Updater.State) {
            // The version file holds the version code on its first line and the version name on
            // its second. For example, "${installed + 1}\n9.9" gives Available(installed + 1,
            // "9.9"). A null version deletes the file.
            File(dir, "version").apply { if (version == null) delete() else writeText(version) }
            // Reset to Idle first, so the wait sees this check's result and not the last one.
            Updater.state.value = Updater.State.Idle
            core.checkForUpdatesManual()
            waitUntil { Updater.state.value == expect }
        }
        check(null, Updater.State.CheckFailed)
        check("$installed\n1.0", Updater.State.UpToDate)
        check("${installed + 1}\n9.9", Updater.State.Available(installed + 1, "9.9"))
        // 4096 bytes counting 0 to 255 and repeating, served as the downloaded APK.
        File(dir, "app.apk").writeBytes(ByteArray(4096) { it.toByte() })
        val installer = ctx.packageManager.packageInstaller // made (and cached) before Updater's thread asks for it
        core.downloadUpdate()
        // downloadUpdate switches to Downloading before returning. The session appears later on
        // Updater's thread.
        assertEquals(Updater.State.Downloading("9.9"), Updater.state.value)
        // the APK reaches an installer session (Robolectric's commit then answers at once, without a status)
        waitUntil { installer.allSessions.isNotEmpty() || Updater.state.value is Updater.State.Failed }
        assertTrue("${Updater.state.value}", installer.allSessions.isNotEmpty())
        Updater.state.value = Updater.State.Idle
        File(dir, "version").delete(); File(dir, "app.apk").delete()
    }

    /** InstallResultReceiver's other branches: the confirmation screen, and a failure falling back to the installer. */
    @Test fun installResultBranches() {
        TestWorld.app()
        val r = InstallResultReceiver()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action starts the confirm intent from the extras. The receiver has no
        // activity, so it needs FLAG_ACTIVITY_NEW_TASK.
        r.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A failure with no message only records Failed(null) and starts nothing.
        r.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        assertEquals(Updater.State.Failed(null), Updater.state.value)
        assertNull(shadowOf(app).nextStartedActivity)
        // A failure with a message records it and opens an ACTION_VIEW activity.
        r.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERIFICATION_FAILURE"))
        assertEquals(Updater.State.Failed("INSTALL_FAILED_VERIFICATION_FAILURE"), Updater.state.value)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        // Success returns to Idle and posts notification 4.
        r.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals(Updater.State.Idle, Updater.state.value)
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4))
    }
}
