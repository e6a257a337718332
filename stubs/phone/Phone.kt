// Stands in for the Android device (not part of this project): one process is one phone. Robolectric runs
// MainActivity and the services the app starts, and delivers the broadcasts of the app's PendingIntents to the
// manifest's receivers itself; standard input stands in for the screen and touch (shot, click, hold, tap, swipe, type,
// back, text, notif, pick, allow, unlock, home, open, quit), for the system's file and ringtone pickers (MachineFiles
// serves this machine's files to the app), for its permission dialog and unlock prompt, and for its phone book
// (PhoneBook). The app's data lives in Robolectric's temporary folder under java.io.tmpdir.
package pl.zalnemex.phone

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBiometricPrompt
import pl.zalnemex.app.MainActivity
import java.io.File
import java.net.URLConnection
import java.security.Security
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/** Starts one phone; the zalnemex.* system properties default to the relay stand-in on this machine. */
fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    mapOf("zalnemex.server.host" to "127.0.0.1", "zalnemex.server.port" to "8080", "zalnemex.server.secure" to "false",
        "zalnemex.udp.port" to "8472").forEach { (k, v) -> if (System.getProperty(k) == null) System.setProperty(k, v) }
    JUnitCore().run(PhoneSession::class.java).failures.forEach { println(it.trace) }
    exitProcess(1)
}

/** The phone's life: a JUnit test only because Robolectric runs inside its runner; it ends the process on quit. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w360dp-h640dp")
class PhoneSession {
    private val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<Service>>()
    private var startId = 0
    private var stopped = false
    private var answered: ShadowActivity.PermissionsRequest? = null
    /** The package whose battery optimization exemption the system's dialog asks for. */
    private var exempting: String? = null
    private val surfaces = Surfaces()

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun session() {
        Security.addProvider(AndroidKeyStore)
        Distributor(app).start()
        Robolectric.setupContentProvider(MachineFiles::class.java, MachineFiles.AUTHORITY)
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        addCameras(app)
        addViewer()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        // The main looper is driven from this thread only, so standard input is read in another one.
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { lines.put(it) }; lines.put("quit") }
        var last = System.nanoTime()
        println("READY")
        while (true) {
            val line = lines.poll(20, TimeUnit.MILLISECONDS)
            val now = System.nanoTime()
            // The looper's clock follows real time; a command also lets a frame pass first.
            looper.idleFor(Duration.ofNanos(maxOf(now - last, if (line != null) 50_000_000 else 0)))
            last = now
            // Robolectric draws no frames, and Compose measures (lazy lists compose their items) when drawn.
            windows().forEach { composeRoot(it)?.measureAndLayoutForTest() }
            surfaces.update()
            startServices()
            // An activity the app starts (a notification's tap, a call answered without the microphone) is this one,
            // brought to the front; another app's (a picker, a viewer in its chooser) is printed.
            shadowOf(app).nextStartedActivity?.let {
                // The app's own activity always gets the intent through onNewIntent here, whereas
                // a device does so only for certain launch modes and intent flags and otherwise
                // creates another instance.
                if (it.component?.className == MainActivity::class.java.name) { front(controller); controller.newIntent(it) }
                else (it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: it)
                    .let { i ->
                        println("STARTED ${i.action} ${i.data ?: ""} ${i.type ?: ""}".trim())
                        if (i.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) exempting = i.data?.schemeSpecificPart
                    }
            }
            if (line.isNullOrBlank()) continue
            val (cmd, arg) = line.trim().split(" ", limit = 2) + ""
            try {
                when (cmd) {
                    "shot" -> shot(File(arg))
                    "click" -> click(arg)
                    "hold" -> click(arg, SemanticsActions.OnLongClick)
                    "tap" -> arg.split(" ").map { it.toFloat() }.let { (x, y) -> tap(x, y) }
                    "swipe" -> arg.split(" ").map { it.toFloat() }.let { (x, y, x2, y2) -> tap(x, y, x2, y2) }
                    "type" -> type(arg)
                    "back" -> activity.onBackPressedDispatcher.onBackPressed()
                    "text" -> nodes().forEach { n -> texts(n)?.let { println(it) } }
                    "notif" -> notif(arg)
                    "pick" -> pick(controller, File(arg).absoluteFile)
                    "allow" -> allow(controller)
                    // The owner's finger or screen PIN on the system's biometric/credential prompt.
                    "unlock" -> ShadowBiometricPrompt.getCurrentPrompt()?.let { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
                        ?: error("no unlock prompt open")
                    "home" -> if (!stopped) controller.pause().stop().also { stopped = true }
                    "open" -> front(controller)
                    "quit" -> exitProcess(0)
                    else -> println("? commands: shot FILE.png, click TEXT, hold TEXT, tap X Y, swipe X1 Y1 X2 Y2, type TEXT, back, text, " +
                        "notif [TITLE], pick FILE, allow, unlock, home, open, quit")
                }
            } catch (e: Exception) {
                println("? $e")
            }
        }
    }

    /** Lists the notifications (title: text [actions]), or taps the action or the notification titled [title]. */
    private fun notif(title: String) {
        val all = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        fun titleOf(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        if (title.isEmpty()) return all.forEach { n ->
            println("${titleOf(n)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} ${n.actions.orEmpty().map { it.title }}")
        }
        val intent = all.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == title }?.actionIntent
            ?: all.firstOrNull { titleOf(it) == title }?.contentIntent ?: error("no notification \"$title\"")
        intent.send()
    }

    /** The activity comes back to the front (restarted and resumed) when `home` sent it to the background. */
    private fun front(c: ActivityController<MainActivity>) {
        if (stopped) c.restart().resume()
        stopped = false
    }

    /**
     * Taps Allow on the system's dialog asking to exempt the app from battery optimization (the app resumes after it),
     * else on the app's pending permission request: grants them and hands the result to the activity.
     */
    private fun allow(c: ActivityController<MainActivity>) {
        exempting?.let { pkg ->
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(pkg, true)
            exempting = null
            c.pause().resume()
            return
        }
        val activity = c.get()
        val r = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: error("no permission request")
        answered = r
        shadowOf(app).grantPermissions(*r.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
            IntArray(r.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /**
     * Answers the app's latest pending picker with [file] as the system picker would: a content uri of [file]
     * (content://phone.files/PATH) to open, a new empty [file] to write, or the ringtone picker's picked uri.
     */
    private fun pick(c: ActivityController<MainActivity>, file: File) {
        val sa = shadowOf(c.get())
        // Activities started without a result (request code -1) are not pickers.
        while (sa.peekNextStartedActivityForResult()?.requestCode == -1) sa.nextStartedActivityForResult
        val req = sa.peekNextStartedActivityForResult()?.intent ?: error("no picker open")
        val uri = Uri.parse("content://${MachineFiles.AUTHORITY}${file.path}")
        if (req.action == Intent.ACTION_CREATE_DOCUMENT) file.createNewFile() else require(file.isFile) { "no file $file" }
        sa.nextStartedActivityForResult
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        // The picker had covered the app (stopped it); closing it starts the app again, hands the result, resumes it.
        if (!stopped) c.pause().stop()
        c.restart()
        sa.receiveResult(req, Activity.RESULT_OK,
            if (req.action == RingtoneManager.ACTION_RINGTONE_PICKER) Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri)
            else Intent().setData(uri))
        c.resume()
        stopped = false
    }

    /** Installs a viewer app that opens a file of any type (ACTION_VIEW), as a device has; its start is printed. */
    private fun addViewer() {
        val viewer = ComponentName("pl.zalnemex.phone.viewer", "pl.zalnemex.phone.viewer.Viewer")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW, "*/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Creates each service the app started (startService / startForegroundService) and hands it the intent. */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // An intent with no component is skipped here without a word, whereas Android throws
            // IllegalArgumentException for an implicit service intent.
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            // One start id counter serves every service here, while Android numbers each service's
            // starts on its own.
            c.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** The windows on the screen, the activity's first, dialogs and menus after it. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }

    private fun composeRoot(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /** Every semantics node of every window (or of [roots]), unmerged, in drawing order. */
    private fun nodes(roots: List<RootForTest> = windows().mapNotNull(::composeRoot)): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach(::walk) }
        roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /** A node's visible text; a text field's content in brackets. */
    private fun texts(n: SemanticsNode): String? =
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" }
            ?: n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }

    private fun shot(file: File) {
        val decor = windows().first()
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Each window is drawn at the bitmap's top left, whereas a device shows a dialog at its
        // own window position; no status or navigation bar is drawn.
        windows().forEach { it.draw(canvas) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Clicks (or with [OnLongClick][SemanticsActions.OnLongClick] long-presses) the node showing [text] (exactly,
     * else containing it), or its nearest ancestor that takes the [action]. As on a device, the top window (a dialog
     * over the screen) takes the touches, and a disabled control takes none.
     */
    private fun click(text: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) {
        val all = nodes(windows().mapNotNull(::composeRoot).takeLast(1))
        var n: SemanticsNode? = all.firstOrNull { texts(it) == text } ?: all.firstOrNull { texts(it)?.contains(text) == true }
            ?: error(if (nodes().any { texts(it)?.contains(text) == true }) "\"$text\" is behind a dialog" else "no \"$text\" on the screen")
        while (n != null && n.config.getOrNull(action) == null) n = n.parent
        if (n != null && SemanticsProperties.Disabled in n.config) error("\"$text\" is disabled")
        n?.config?.getOrNull(action)?.action?.invoke() ?: error("\"$text\" takes no ${action.name}")
    }

    /** Replaces the text of the focused text field, or of the top window's first one when none has the focus. */
    private fun type(text: String) {
        val top = windows().mapNotNull(::composeRoot).takeLast(1)
        val fields = nodes(top).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val f = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
            ?: error("no text field on the screen")
        f.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    /**
     * A finger down at ([x], [y]) pixels of the top window and up there, or (a swipe) moved in 10 steps 10 ms apart to
     * ([x2], [y2]), held still and up there.
     */
    private fun tap(x: Float, y: Float, x2: Float = x, y2: Float = y) {
        val w = windows().last()
        val t = SystemClock.uptimeMillis()
        val steps = if (x2 == x && y2 == y) 0 else 10
        for (i in 0..steps + 1) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; steps + 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val f = minOf(i, steps) / maxOf(steps, 1).toFloat()
            // Held still 50 ms before the finger lifts, so the swipe doesn't fling on.
            val e = MotionEvent.obtain(t, t + 10L * minOf(i, steps) + if (i > steps && steps > 0) 50 else 0, action,
                x + (x2 - x) * f, y + (y2 - y) * f, 0)
            w.dispatchTouchEvent(e)
            e.recycle()
        }
    }
}

/**
 * Stands in for the system's documents provider: content://phone.files/PATH is the file PATH of this machine, with
 * its name, size and type. [PhoneSession.pick] hands the app the uri's streams (Robolectric's ParcelFileDescriptor
 * needs java.io opened to it).
 */
class MachineFiles : ContentProvider() {
    companion object { const val AUTHORITY = "phone.files" }

    private fun file(uri: Uri) = File(uri.path!!)

    override fun onCreate() = true
    override fun getType(uri: Uri) = URLConnection.guessContentTypeFromName(file(uri).name) ?: "application/octet-stream"
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Any column but SIZE gets the file name, so a MIME type or other documents column asked
        // for holds the name, unlike a device's documents provider.
        return MatrixCursor(cols).apply { addRow(cols.map { if (it == OpenableColumns.SIZE) file(uri).length() else file(uri).name }) }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/**
 * Stands in for the device's contacts provider: the phone book read at start from the file that -Dphone.book names
 * (one `Name,+48…` a line). It answers the phone-number and phone-lookup filter queries (…/filter/F) with the entries
 * whose name or number contains F, in the columns asked for (the display name, else the number).
 */
class PhoneBook : ContentProvider() {
    private var book = emptyList<Pair<String, String>>()

    override fun onCreate(): Boolean {
        book = System.getProperty("phone.book")?.let { File(it).readLines() }.orEmpty()
            .mapNotNull { l -> l.split(",", limit = 2).takeIf { it.size == 2 }?.let { (name, number) -> name.trim() to number.trim() } }
        return true
    }
    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val filter = uri.lastPathSegment.orEmpty()
        val cols = projection ?: arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER)
        return MatrixCursor(cols).apply {
            // Names match too, whereas the device's PhoneLookup filter matches by phone number
            // only; numbers here match as plain substrings, without the device's number comparison
            // rules.
            book.filter { (name, number) -> name.contains(filter, ignoreCase = true) || number.contains(filter) }
                .forEach { (name, number) -> addRow(cols.map { if (it == ContactsContract.PhoneLookup.DISPLAY_NAME) name else number }) }
        }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
