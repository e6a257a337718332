// Stands in for the Android device (not part of this project): one process is one phone. Robolectric runs
// MainActivity and the services the app starts, and delivers the broadcasts of the app's PendingIntents to the
// manifest's receivers itself; standard input stands in for the screen and touch (shot, click, tap, type, back,
// text, notif, quit). The app's data lives in Robolectric's temporary folder under java.io.tmpdir.
package pl.zalnemex.phone

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.zalnemex.app.MainActivity
import java.io.File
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
    private val surfaces = Surfaces()

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun session() {
        addCameras(app)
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
            // An activity the app starts (a notification's tap, a call answered without the microphone) is this one.
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }
                ?.let { controller.newIntent(it) }
            if (line.isNullOrBlank()) continue
            val (cmd, arg) = line.trim().split(" ", limit = 2) + ""
            try {
                when (cmd) {
                    "shot" -> shot(File(arg))
                    "click" -> click(arg)
                    "tap" -> arg.split(" ").map { it.toFloat() }.let { (x, y) -> tap(x, y) }
                    "type" -> type(arg)
                    "back" -> activity.onBackPressedDispatcher.onBackPressed()
                    "text" -> nodes().forEach { n -> texts(n)?.let { println(it) } }
                    "notif" -> notif(arg)
                    "quit" -> exitProcess(0)
                    else -> println("? commands: shot FILE.png, click TEXT, tap X Y, type TEXT, back, text, notif [TITLE], quit")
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

    /** Creates each service the app started (startService / startForegroundService) and hands it the intent. */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            c.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** The windows on the screen, the activity's first, dialogs and menus after it. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }

    private fun composeRoot(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /** Every semantics node of every window, unmerged, in drawing order. */
    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach(::walk) }
        windows().mapNotNull(::composeRoot).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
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
        windows().forEach { it.draw(canvas) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Clicks the node showing [text] (exactly, else containing it), or its nearest clickable ancestor. */
    private fun click(text: String) {
        val all = nodes()
        var n: SemanticsNode? = all.firstOrNull { texts(it) == text } ?: all.firstOrNull { texts(it)?.contains(text) == true }
            ?: error("no \"$text\" on the screen")
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: error("\"$text\" is not clickable")
    }

    /** Replaces the text of the focused text field, or of the first one when none has the focus. */
    private fun type(text: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val f = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
            ?: error("no text field on the screen")
        f.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    /** A finger down and up at ([x], [y]) pixels of the top window. */
    private fun tap(x: Float, y: Float) {
        val w = windows().last()
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t, action, x, y, 0)
            w.dispatchTouchEvent(e)
            e.recycle()
        }
    }
}
