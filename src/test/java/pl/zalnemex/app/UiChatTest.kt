package pl.zalnemex.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import java.io.File
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import pl.zalnemex.client.IncomingPresence
import pl.zalnemex.crypto.BlobCrypto
import pl.zalnemex.protocol.AttachmentMessage

/** Issue 16: the chat's text size, opening a downloaded file, the visible chat, last seen, a call in the home list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp", instrumentedPackages = ["pl.zalnemex.ui"]) // UiJobsTest's sandbox
class UiChatTest {
    /**
     * This is a getter, so each test reads the strings of the AppCore it just set up.
     */
    private val s get() = AppCore.str()
    private var activity: ActivityController<MainActivity>? = null

    /** MainActivity, on the chat with [peer] as after a notification's tap, else on the home list. */
    private fun open(peer: String?) = Robolectric.buildActivity(MainActivity::class.java,
        Intent().putExtra(Notifications.EXTRA_CONV, peer)).setup().also { activity = it }

    @After fun close() {
        // The activity is torn down and the main thread drained, so no frame or callback runs into
        // the next test.
        activity?.pause()?.stop()?.destroy()
        drainMainThread()
    }

    /** − and + step AppCore's chat text size (saved), which stays within 0.8–2.2. */
    @Test fun textSize() {
        val core = TestWorld.app()
        // The scale is saved and shared, so it is reset before stepping and again at the end.
        core.setChatFontScale(1f)
        open(TestWorld.newPhone())
        until { shows("+") }
        // Steps of 0.1: 1.0 + 0.1 + 0.1 − 0.1 = 1.1.
        click("+"); click("+"); click("−")
        assertEquals(1.1f, core.chatFontScale.value, 0.001f)
        assertEquals(1.1f, core.prefs().getFloat("chatFontScale", 0f), 0.001f)
        // At the 2.2 maximum, + leaves the scale unchanged.
        core.setChatFontScale(2.2f); click("+")
        assertEquals(2.2f, core.chatFontScale.value, 0.001f)
        core.setChatFontScale(1f)
    }

    /** A received file: a tap downloads it; Open then starts a chooser on its FileProvider uri, or says no app can. */
    @Test fun openDownloadedFile() {
        val core = TestWorld.app()
        val app = RuntimeEnvironment.getApplication()
        // Robolectric gives each test its own files folder (the FileProvider's root); AppCore keeps the first one's.
        val dir = core.attachmentsDir
        core.attachmentsDir = File(app.filesDir, "attachments").apply { mkdirs() }
        val p = TestWorld.peer()
        val bytes = UUID.randomUUID().toString().toByteArray()
        runBlocking {
            val key = BlobCrypto.newKey()
            val enc = BlobCrypto.encrypt(key, bytes)
            // The reservation is sized for the encrypted bytes, not the plain ones.
            val g = p.client.reserveBlob(enc.size.toLong())
            p.client.uploadBlob(g.blobId, g.token, enc)
            p.client.sendAttachment(APP_PHONE, AttachmentMessage(UUID.randomUUID().toString(), "application/pdf", "doc.pdf",
                bytes.size.toLong(), g.blobId, g.token, key, System.currentTimeMillis()))
        }
        open(p.phone)
        until { shows(s.download) }
        click(s.download)
        until { shows(s.openLabel) }
        click(s.openLabel)
        // With no viewer installed, Open only raises an alert and starts no chooser.
        assertEquals(s.noAppToOpen, core.alert.value)
        core.dismissAlert()
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.Viewer")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf")
            .apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // The alert has to leave the screen before Open can be tapped again.
        until { !shows(s.noAppToOpen) }
        click(s.openLabel)
        // one chooser (none for the first tap), among the activity's permission requests
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.single { it.action == Intent.ACTION_CHOOSER }
        assertEquals(s.openChooser, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("pl.zalnemex.app.files", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val file = File(core.messages.value[p.phone]!!.last().attachment!!.localPath!!)
        assertEquals("/files/attachments/${file.name}", view.data!!.path) // file_paths.xml's "files" root
        assertArrayEquals(bytes, file.readBytes())
        core.attachmentsDir = dir
        p.stop()
    }

    /** A chat opened while offline is marked read (the receipt sent) on reconnect; the background or leaving it clears the visible chat. */
    @Test fun visibleChatReadOnReconnect() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        runBlocking { p.client.sendText(APP_PHONE, "while away", id = "away-1") }
        fun read() = core.messages.value[p.phone].orEmpty().single { it.id == "away-1" }.read
        waitUntil { core.messages.value[p.phone].orEmpty().any { it.id == "away-1" } }
        open(null)
        until { shows("while away") }
        runBlocking { core.client!!.disconnect() }
        waitUntil { !core.connected.value }
        click("while away")
        // The verification title shows the chat screen is open.
        until { shows(s.verificationTitle) }
        // While offline, opening the chat does not mark the message read.
        assertFalse(read() || core.connected.value)
        // A wake emission makes the app reconnect now rather than after its backoff. The read
        // receipt then goes out.
        core.wakeFlow.tryEmit(Unit)
        waitUntil { read() && p.receipts.any { it.read && it.ids == listOf("away-1") } }
        // In the background the chat isn't on screen.
        activity!!.pause()
        assertNull(core.visibleChat)
        activity!!.resume()
        click(s.backArrow)
        until { shows(s.groups) }
        assertNull(core.visibleChat)
        p.stop()
    }

    /** A message to the chat left open in the background stays unread (its notification kept) until the chat is on screen again. */
    @Test fun chatInBackgroundStaysUnread() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        open(p.phone)
        until { shows(s.verificationTitle) }
        // Stopped as well as paused, so the chat is fully in the background.
        activity!!.pause().stop()
        runBlocking { p.client.sendText(APP_PHONE, "while stopped", id = "bg-1") }
        fun msg() = core.messages.value[p.phone].orEmpty().singleOrNull { it.id == "bg-1" }
        waitUntil { msg() != null }
        // A few frames give any wrong read-marking time to happen before the check.
        repeat(10) { frame() }
        assertTrue(core.hasUnread(p.phone, msg()) && !msg()!!.read)
        // Restarting and resuming puts the chat on screen again, which marks the message read and
        // sends the receipt.
        activity!!.restart().resume()
        waitUntil { msg()!!.read && p.receipts.any { it.read && it.ids == listOf("bg-1") } }
        assertFalse(core.hasUnread(p.phone, msg()))
        p.stop()
    }

    /** The chat header: the peer online, then last seen once they went offline with sharing on (each wording). */
    @Test fun lastSeen() {
        val core = TestWorld.app()
        val was = core.sharePresence.value
        val p = TestWorld.peer()
        core.addContact(p.phone)
        runBlocking { p.client.setPresenceShare(true); p.client.subscribePresence(listOf(APP_PHONE)) }
        core.setSharePresence(true)
        open(p.phone)
        until { shows(s.presenceOnline) }
        runBlocking { p.client.disconnect() }
        until { shows(s.lastSeenLine(s.lastSeenMomentAgo)) }
        // Noon yesterday; a day before that is past "yesterday".
        val noon = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }
        val now = System.currentTimeMillis()
        // Presence is set directly. 5 min ago gives minutes, yesterday noon gives "yesterday at
        // 12:00", and both the older time and 0 give "recently".
        mapOf(now - 5 * 60_000 to s.lastSeenMinutesAgo(5), noon.timeInMillis to s.lastSeenYesterdayAt("12:00"),
            noon.timeInMillis - 86_400_000 to s.lastSeenRecently, 0L to s.lastSeenRecently).forEach { (at, text) ->
            core.presence.value = mapOf(p.phone to IncomingPresence(p.phone, "offline", at))
            until { shows(s.lastSeenLine(text)) }
        }
        core.setSharePresence(was)
        p.stop()
    }

    /** A declined call is the conversation's last message: the home list's preview shows its label. */
    @Test fun callInHomePreview() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        open(null)
        until { shows(s.groups) }
        // The call runs on the peer's scope, so it rings on the app without blocking the test
        // thread.
        p.scope.async { p.calls.call(APP_PHONE, p.scope) }
        until { shows(s.callDecline) }
        click(s.callDecline)
        click(s.backArrow)
        // A declined incoming call is logged as missed with a 0 s duration, and that label becomes
        // the preview.
        until { shows(s.groups) && shows(s.callLog(video = false, outgoing = false, missed = true, durationSec = 0)) }
        p.stop()
    }
}
