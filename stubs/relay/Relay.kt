// Stands in for the app's relay server (not part of this project): WebSocket /ws, REST (registration,
// blobs, updates) and the UDP media relay, all state in memory. Built from the client code's protocol.
package pl.zalnemex.relay

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import pl.zalnemex.crypto.Identity
import pl.zalnemex.protocol.*
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class Relay(val host: String = "127.0.0.1", port: Int = 0, udpPort: Int = 0, private val updatesDir: File? = null) {
    var port = port
        private set
    var udpPort = udpPort
        private set

    private class Account(val phone: String, var keys: ConfirmRequest) {
        var opks = LinkedHashMap<Int, ByteArray>()
        var regLock: SetRegLock? = null
        var push = ""
        var share = false
        var busy = false
        var lastSeen = 0L
        var subs: Set<String> = emptySet()
        val queue = ArrayList<Envelope>()
        var out: Channel<ZalnemexFrame>? = null
    }

    private class Blob(val token: String, val size: Long, var data: ByteArray? = null)

    private val rnd = SecureRandom()
    private val accounts = HashMap<String, Account>() // guarded by this
    private val codes = ConcurrentHashMap<String, String>()
    private val lastCodes = ConcurrentHashMap<String, String>()
    private val blobs = ConcurrentHashMap<String, Blob>()
    private val calls = ConcurrentHashMap<String, MutableSet<String>>()
    private val bindings = ConcurrentHashMap<String, MutableMap<String, InetSocketAddress>>()
    private val pushClient by lazy { HttpClient.newHttpClient() }
    private var server: EmbeddedServer<*, *>? = null
    private var udp: DatagramSocket? = null

    /** The code of the last /register of [phone]. */
    fun codeFor(phone: String): String? = lastCodes[phone]

    /** The push endpoint [phone] registered ("" for none). */
    fun pushOf(phone: String): String? = synchronized(this) { accounts[phone]?.push }

    fun start() {
        val s = embeddedServer(CIO, port = port, host = host) {
            install(WebSockets)
            routing {
                webSocket("/ws") { session() }
                post("/register") { register() }
                post("/confirm") { confirm() }
                put("/blob/{id}") { putBlob() }
                get("/blob/{id}") { getBlob() }
                get("/update/{name}") { update() }
            }
        }.start(wait = false)
        server = s
        port = runBlocking { s.engine.resolvedConnectors().first().port }
        val sock = DatagramSocket(InetSocketAddress(host, udpPort))
        udp = sock
        udpPort = sock.localPort
        thread(isDaemon = true, name = "relay-udp") { udpLoop(sock) }
    }

    /** Closes [phone]'s connection as a lost network would: it counts as offline at once; false when not connected. */
    fun drop(phone: String): Boolean = synchronized(this) {
        val acc = accounts[phone]
        val out = acc?.out ?: return false
        acc.out = null
        acc.lastSeen = System.currentTimeMillis()
        presenceChanged(acc)
        out.close()
        true
    }

    fun stop() {
        udp?.close()
        server?.stop(100, 500)
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun randomHex(n: Int) = hex(ByteArray(n).also { rnd.nextBytes(it) })

    // ---- REST ----

    private suspend fun RoutingContext.cbor(bytes: ByteArray, status: HttpStatusCode = HttpStatusCode.OK) =
        call.respondBytes(bytes, ContentType("application", "cbor"), status)

    private suspend fun RoutingContext.register() {
        val req = runCatching { RestWire.decode<RegisterRequest>(call.receive<ByteArray>()) }.getOrNull()
            ?: return cbor(RestWire.encode(RegisterResponse(error = "bad request")), HttpStatusCode.BadRequest)
        val code = (100000 + rnd.nextInt(900000)).toString()
        codes[req.phone] = code
        lastCodes[req.phone] = code
        println("CODE ${req.phone} $code")
        cbor(RestWire.encode(RegisterResponse(mode = "sms")))
    }

    private suspend fun RoutingContext.confirm() {
        val req = runCatching { RestWire.decode<ConfirmRequest>(call.receive<ByteArray>()) }.getOrNull()
            ?: return cbor(RestWire.encode(ConfirmResponse(error = "bad request")), HttpStatusCode.BadRequest)
        val code = codes[req.phone]
        val resp = synchronized(this@Relay) {
            val lock = accounts[req.phone]?.regLock
            when {
                code == null || !MessageDigest.isEqual(code.toByteArray(), req.secret.toByteArray()) ->
                    ConfirmResponse(error = "wrong code")
                lock != null && (req.regLockProof == null || !MessageDigest.isEqual(lock.verifier, req.regLockProof)) ->
                    ConfirmResponse(regLockRequired = true, regLockSalt = lock.salt)
                else -> {
                    codes.remove(req.phone)
                    val acc = accounts.getOrPut(req.phone) { Account(req.phone, req) }
                    acc.keys = req
                    acc.opks = LinkedHashMap(req.opks.associate { it.id to it.pub })
                    ConfirmResponse(ok = true)
                }
            }
        }
        cbor(RestWire.encode(resp))
    }

    private suspend fun RoutingContext.putBlob() {
        val b = blobs[call.parameters["id"]]
        val body = call.receive<ByteArray>()
        val status = when {
            b == null || b.token != call.request.queryParameters["t"] -> HttpStatusCode.NotFound
            body.size > b.size -> HttpStatusCode.PayloadTooLarge
            else -> synchronized(b) { if (b.data != null) HttpStatusCode.Conflict else { b.data = body; HttpStatusCode.Created } }
        }
        call.respondBytes(ByteArray(0), status = status)
    }

    private suspend fun RoutingContext.getBlob() {
        val b = blobs[call.parameters["id"]]
        val data = b?.data?.takeIf { b.token == call.request.queryParameters["t"] }
        if (data == null) call.respondBytes(ByteArray(0), status = HttpStatusCode.NotFound)
        else call.respondBytes(data, ContentType.Application.OctetStream)
    }

    private suspend fun RoutingContext.update() {
        val name = call.parameters["name"]
        val f = updatesDir?.resolve(name ?: "")?.takeIf { (name == "version" || name == "app.apk") && it.isFile }
        if (f == null) call.respondBytes(ByteArray(0), status = HttpStatusCode.NotFound)
        else call.respondBytes(f.readBytes(), if (name == "version") ContentType.Text.Plain else ContentType.Application.OctetStream)
    }

    // ---- WebSocket ----

    private suspend fun DefaultWebSocketServerSession.session() {
        // Frames go out through this channel in the order they were queued (under the lock).
        val out = Channel<ZalnemexFrame>(Channel.UNLIMITED)
        val writer = launch {
            runCatching { for (f in out) send(Frame.Binary(true, Wire.encode(f))) }
            runCatching { close() }
        }
        val nonce = ByteArray(32).also { rnd.nextBytes(it) }
        out.trySend(Challenge(nonce))
        var me: Account? = null
        try {
            for (frame in incoming) {
                if (frame !is Frame.Binary) continue
                val f = runCatching { Wire.decode(frame.readBytes()) }.getOrNull() ?: continue
                val acc = me
                if (acc == null) {
                    me = hello(f, nonce, out) ?: break
                } else synchronized(this@Relay) { handle(acc, f, out) }
            }
        } finally {
            synchronized(this@Relay) {
                me?.takeIf { it.out === out }?.let {
                    it.out = null
                    it.lastSeen = System.currentTimeMillis()
                    presenceChanged(it)
                }
            }
            out.close()
            writer.join()
        }
    }

    /** Answers a Hello with Welcome (and the queued envelopes) or Err; null when refused. */
    private fun hello(f: ZalnemexFrame, nonce: ByteArray, out: Channel<ZalnemexFrame>): Account? = synchronized(this) {
        val acc = (f as? Hello)?.let { accounts[it.phone] }
        val sig = (f as? Hello)?.signature
        if (acc == null || sig == null || !Identity.verify(acc.keys.ikSign, WS_AUTH_CONTEXT.toByteArray() + nonce, sig)) {
            out.trySend(Err(if (f is Hello && acc == null) "unregistered" else "auth", "authentication failed"))
            return null
        }
        acc.out?.close() // one live connection per phone
        acc.out = out
        acc.lastSeen = System.currentTimeMillis()
        out.trySend(Welcome(PROTOCOL_VERSION, "zalnemex-relay", acc.queue.size))
        acc.queue.forEach { out.trySend(it) }
        acc.queue.clear()
        presenceChanged(acc)
        acc
    }

    private fun handle(me: Account, f: ZalnemexFrame, out: Channel<ZalnemexFrame>) {
        when (f) {
            is Envelope -> {
                val to = accounts[f.to]
                when {
                    f.from != me.phone -> out.trySend(Bounce(f.id, "forbidden"))
                    to == null -> out.trySend(Bounce(f.id, "unknown"))
                    to.out != null -> { to.out!!.trySend(f); out.trySend(Ack(f.id)) }
                    f.ephemeral -> out.trySend(Bounce(f.id, "offline"))
                    else -> {
                        to.queue += f
                        out.trySend(Ack(f.id))
                        if (f.wake && to.push.isNotEmpty()) push(to.push)
                    }
                }
            }
            is GetBundle -> out.trySend(BundleFrame(f.phone, accounts[f.phone]?.let { a ->
                val opk = a.opks.entries.firstOrNull()?.also { a.opks.remove(it.key) }
                val k = a.keys
                PrekeyBundle(a.phone, k.ikSign, k.ikDh, k.spkId, k.spkPub, k.spkSig, opk?.key, opk?.value, k.kemId, k.kemPub, k.kemSig)
            }))
            is AddOpks -> f.opks.forEach { me.opks[it.id] = it.pub }
            is GetOpkCount -> out.trySend(OpkCount(me.opks.size))
            is IsRegistered -> out.trySend(RegisteredResult(f.phones.filter { it in accounts }))
            is SetRegLock -> me.regLock = f.takeIf { it.salt.isNotEmpty() && it.verifier.isNotEmpty() }
            is RegisterPush -> me.push = f.endpoint
            is PresenceShare -> { me.share = f.share; presenceChanged(me); snapshot(me) }
            is PresenceSubscribe -> { me.subs = f.phones.toSet(); snapshot(me) }
            is PresenceState -> { me.busy = f.busy; presenceChanged(me) }
            is BlobReserve -> {
                val id = randomHex(16)
                val token = randomHex(16)
                blobs[id] = Blob(token, f.size)
                out.trySend(BlobGrant(id, token))
            }
            is CallAnnounce -> calls.getOrPut(hex(f.callUuid)) { ConcurrentHashMap.newKeySet() } += me.phone
            else -> {}
        }
    }

    /** Presence is seen only between two phones that both share (mutual); a non-sharer looks offline. */
    private fun presenceOf(a: Account) = PresenceUpdate(
        a.phone,
        if (!a.share || a.out == null) "offline" else if (a.busy) "busy" else "online",
        if (a.share) a.lastSeen else 0,
    )

    private fun presenceChanged(a: Account) {
        val update = presenceOf(a)
        accounts.values.forEach { s -> if (s.share && a.phone in s.subs) s.out?.trySend(update) }
    }

    private fun snapshot(me: Account) {
        if (me.share) me.subs.forEach { p -> accounts[p]?.takeIf { it.share }?.let { me.out?.trySend(presenceOf(it)) } }
    }

    /** Wakes a device by a POST to its push endpoint; failures are ignored. */
    private fun push(endpoint: String) {
        runCatching {
            val req = HttpRequest.newBuilder(URI(endpoint)).POST(HttpRequest.BodyPublishers.noBody()).build()
            pushClient.sendAsync(req, HttpResponse.BodyHandlers.discarding())
        }
    }

    // ---- UDP media relay ----

    private fun udpLoop(sock: DatagramSocket) {
        val buf = ByteArray(4096)
        while (!sock.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (_: Exception) { return }
            val src = p.socketAddress as InetSocketAddress
            when (val pkt = VoiceWire.decode(p.data, p.length)) {
                is VoiceWire.Bind -> {
                    val id = hex(pkt.callUuid)
                    if (calls[id]?.contains(pkt.phone) == true) bindings.getOrPut(id) { ConcurrentHashMap() }[pkt.phone] = src
                }
                is VoiceWire.Media, is VoiceWire.Video, is VoiceWire.GroupMedia, is VoiceWire.GroupVideo -> {
                    val peers = bindings[hex(pkt.callUuid)]?.values ?: continue
                    if (src !in peers) continue
                    peers.filter { it != src }.forEach { runCatching { sock.send(DatagramPacket(p.data, p.length, it)) } }
                }
                else -> {}
            }
        }
    }
}

/** Arguments: host port udpPort [updatesDir]; defaults 127.0.0.1 8080 8472. */
fun main(args: Array<String>) {
    val relay = Relay(
        args.getOrElse(0) { "127.0.0.1" }, args.getOrNull(1)?.toInt() ?: 8080,
        args.getOrNull(2)?.toInt() ?: 8472, args.getOrNull(3)?.let(::File),
    )
    relay.start()
    println("relay on ${relay.host}:${relay.port}, udp ${relay.udpPort}")
    // Standard input takes one command: drop PHONE.
    System.`in`.bufferedReader().forEachLine { line ->
        val (cmd, arg) = line.trim().split(" ", limit = 2) + ""
        println(if (cmd != "drop") "? commands: drop PHONE" else if (relay.drop(arg)) "dropped $arg" else "? $arg is not connected")
    }
    Thread.currentThread().join()
}
