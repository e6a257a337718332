package pl.zalnemex

import android.os.Looper
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.zalnemex.app.AppCore
import pl.zalnemex.client.CallManager
import pl.zalnemex.client.GroupCallManager
import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.GroupStore
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.crypto.LocalKeys
import pl.zalnemex.crypto.MapSessionStore
import pl.zalnemex.crypto.SessionManager
import pl.zalnemex.relay.Relay

/**
 * One relay and one registered, connected AppCore per sandbox (JVM), shared by all test classes.
 * Call [app] at the start of each test; [peer] makes another phone as a plain client.
 */
object TestWorld {
    /** The app's own phone number. */
    const val APP_PHONE = "+48500000001"
    private val next = AtomicInteger(2)

    /** The relay's folder of update files (version, app.apk). */
    val updatesDir: File = Files.createTempDirectory("zx-updates").toFile()

    val relay: Relay by lazy {
        Relay(updatesDir = updatesDir).apply { start() }.also {
            System.setProperty("zalnemex.server.host", "127.0.0.1")
            System.setProperty("zalnemex.server.port", it.port.toString())
            System.setProperty("zalnemex.server.secure", "false")
            System.setProperty("zalnemex.udp.port", it.udpPort.toString())
        }
    }

    private val appReady by lazy {
        relay
        AppCore.init(RuntimeEnvironment.getApplication())
        register(APP_PHONE)
    }

    /** Relay up, AppCore initialised, registered as [APP_PHONE] and connected. */
    fun app(): AppCore {
        appReady
        waitUntil { AppCore.connected.value }
        return AppCore
    }

    /** Registers [phone] through AppCore's real flow (begin → relay code → confirm, with [pin] if the lock asks) and waits for the connection. */
    fun register(phone: String, pin: String? = null) = runBlocking {
        AppCore.beginRegistration(phone)
        val code = relay.codeFor(phone)!!
        try { AppCore.confirmRegistration(code) } catch (e: AppCore.RegLockRequiredException) { AppCore.confirmRegistration(code, pin) }
        waitUntil { AppCore.connected.value && AppCore.client?.connected == true }
    }

    /** A registered, connected second phone. */
    fun peer(): Peer = Peer().start()

    /** A fresh phone number, unique in this JVM. */
    fun newPhone(): String = "+48600" + "%06d".format(next.getAndIncrement())

    /** Polls [cond] (idling the main looper) until it holds; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** A second phone: a plain client with the managers AppCore.startClient builds; everything it receives is recorded. */
    class Peer(val phone: String = newPhone(), val keys: LocalKeys = LocalKeys.generate()) {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val client = ZalnemexClient(HttpClient(OkHttp) { install(WebSockets) }, "127.0.0.1", relay.port, false,
            phone, keys.identity, SessionManager(keys.identity, phone, MapSessionStore(), keys))
        val calls = CallManager(client, phone, "127.0.0.1", relay.udpPort)
        val groups = GroupManager(client, phone, object : GroupStore {
            var blob: ByteArray? = null
            override fun load() = blob
            override fun save(blob: ByteArray) { this.blob = blob }
        })
        val groupCalls = GroupCallManager(client, phone, "127.0.0.1", relay.udpPort, { groups.snapshot(it)?.members ?: emptyList() })
        val texts = record(client.incoming)
        val receipts = record(client.receipts)
        val signals = record(client.signals)
        val reactions = record(client.reactions)
        val edits = record(client.edits)
        val typing = record(client.typing)
        val attachments = record(client.attachments)

        private fun <T> record(flow: kotlinx.coroutines.flow.Flow<T>): List<T> =
            CopyOnWriteArrayList<T>().also { l -> scope.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { l.add(it) } } }

        /** Registers with the relay and connects. */
        fun start(): Peer = apply {
            runBlocking {
                client.register()
                check(client.confirm(relay.codeFor(phone)!!, keys).ok)
                calls.start(scope); groups.start(scope); groupCalls.start(scope)
                client.connect(scope)
            }
        }

        /** Sends [text] to the app (or [to]) and returns once the relay took it. */
        fun sendText(text: String, to: String = APP_PHONE) = runBlocking { client.sendText(to, text) }

        fun stop() { scope.coroutineContext[kotlinx.coroutines.Job]!!.cancel(); client.close() }
    }
}
