package pl.zalnemex.client

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLProtocol
import io.ktor.http.isSuccess
import io.ktor.http.path
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import pl.zalnemex.crypto.Identity
import pl.zalnemex.crypto.LocalKeys
import pl.zalnemex.crypto.SessionManager
import pl.zalnemex.protocol.Ack
import pl.zalnemex.protocol.AddOpks
import pl.zalnemex.protocol.AttachmentMessage
import pl.zalnemex.protocol.BlobGrant
import pl.zalnemex.protocol.BlobReserve
import pl.zalnemex.protocol.Bounce
import pl.zalnemex.protocol.BundleFrame
import pl.zalnemex.protocol.CallAnnounce
import pl.zalnemex.protocol.Challenge
import pl.zalnemex.protocol.ConfirmResponse
import pl.zalnemex.protocol.DeleteForEveryone
import pl.zalnemex.protocol.DeliveryReceipt
import pl.zalnemex.protocol.EditMessage
import pl.zalnemex.protocol.Envelope
import pl.zalnemex.protocol.Err
import pl.zalnemex.protocol.FingerprintCard
import pl.zalnemex.protocol.GetBundle
import pl.zalnemex.protocol.GetOpkCount
import pl.zalnemex.protocol.Hello
import pl.zalnemex.protocol.IsRegistered
import pl.zalnemex.protocol.OpkCount
import pl.zalnemex.protocol.OpkUpload
import pl.zalnemex.protocol.PayloadWire
import pl.zalnemex.protocol.PrekeyBundle
import pl.zalnemex.protocol.PresenceShare
import pl.zalnemex.protocol.PresenceState
import pl.zalnemex.protocol.PresenceSubscribe
import pl.zalnemex.protocol.PresenceUpdate
import pl.zalnemex.protocol.Reaction
import pl.zalnemex.protocol.ReadReceipt
import pl.zalnemex.protocol.RegisterPush
import pl.zalnemex.protocol.RegisterRequest
import pl.zalnemex.protocol.RegisterResponse
import pl.zalnemex.protocol.RegisteredResult
import pl.zalnemex.protocol.RestWire
import pl.zalnemex.protocol.SetRegLock
import pl.zalnemex.protocol.ZalnemexFrame
import pl.zalnemex.protocol.ZalnemexMessage
import pl.zalnemex.protocol.TextMessage
import pl.zalnemex.protocol.Typing
import pl.zalnemex.protocol.Welcome
import pl.zalnemex.protocol.Wire
import pl.zalnemex.protocol.envelopeAd
import java.util.UUID

/**
 * The Zalnemex client: a registered phone number over one authenticated WebSocket.
 *
 *  - [register] / [confirm] - REST phone registration (CBOR bodies).
 *  - [connect] - authenticate (challenge → signature), run the receive loop.
 *  - [sendText] - establish the session if needed, encrypt, send an Envelope.
 *  - [incoming] - decrypted messages from the receive loop.
 */
class ZalnemexClient(
    private val http: HttpClient,
    private val host: String,
    private val port: Int,
    private val secure: Boolean,
    private val phone: String,
    private val identity: Identity, // the long-term IDENTITY key (signs auth)
    private val sessions: SessionManager,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** This app's version code, announced in the handshake. */
    private val appVersion: Int = 0,
) {
    internal var ws: DefaultClientWebSocketSession? = null
    // extraBufferCapacity lets emit() in the receive loop return without suspending while
    // collectors lag. Once a buffer is full, emit suspends and stalls the whole receive loop, acks
    // and replies included.
    private val incomingFlow = MutableSharedFlow<IncomingText>(extraBufferCapacity = 256)
    val incoming: SharedFlow<IncomingText> = incomingFlow
    private val ackFlow = MutableSharedFlow<String>(extraBufferCapacity = 256)
    val acks: SharedFlow<String> = ackFlow
    private val bounceFlow = MutableSharedFlow<String>(extraBufferCapacity = 256)
    val bounces: SharedFlow<String> = bounceFlow
    private val signalFlow = MutableSharedFlow<IncomingSignal>(extraBufferCapacity = 256)
    /** Decrypted messages of any other kind from a peer. */
    val signals: SharedFlow<IncomingSignal> = signalFlow
    private val receiptFlow = MutableSharedFlow<IncomingReceipt>(extraBufferCapacity = 256)
    /** Delivery / read receipts for sent messages. */
    val receipts: SharedFlow<IncomingReceipt> = receiptFlow
    private val typingFlow = MutableSharedFlow<IncomingTyping>(extraBufferCapacity = 64)
    /** Live "typing…" indicators from peers. */
    val typing: SharedFlow<IncomingTyping> = typingFlow
    private val presenceFlow = MutableSharedFlow<IncomingPresence>(extraBufferCapacity = 128)
    /** Presence updates pushed by the server about other phones. */
    val presence: SharedFlow<IncomingPresence> = presenceFlow
    private val reactionFlow = MutableSharedFlow<IncomingReaction>(extraBufferCapacity = 128)
    /** Peer reactions (emoji on a message - add or remove). */
    val reactions: SharedFlow<IncomingReaction> = reactionFlow
    private val editFlow = MutableSharedFlow<IncomingEdit>(extraBufferCapacity = 128)
    /** Peer edits / delete-for-everyone (null text) of a message they sent. */
    val edits: SharedFlow<IncomingEdit> = editFlow
    private val attachmentFlow = MutableSharedFlow<IncomingAttachment>(extraBufferCapacity = 64)
    /** Attachment refs from peers (pointer to a blob + decryption key). */
    val attachments: SharedFlow<IncomingAttachment> = attachmentFlow
    private val sendMutex = Mutex()
    private val blobReserveMutex = Mutex()
    private var pendingBundle: CompletableDeferred<PrekeyBundle?>? = null
    private var pendingBlobGrant: CompletableDeferred<BlobGrant>? = null
    private var pendingOpkCount: CompletableDeferred<Int>? = null
    private var pendingRegistered: CompletableDeferred<Set<String>>? = null

    val connected: Boolean get() = ws != null
    fun myCard(): FingerprintCard = FingerprintCard(phone = phone, ikSign = identity.signPublic)
    val myIdentityKey: ByteArray get() = identity.signPublic
    fun peerIdentityKey(peer: String): ByteArray? = sessions.peerIdentityKey(peer)

    /** REST: start registration of [phone]. */
    suspend fun register(): RegisterResponse {
        val bytes = http.post(rest("/register")) {
            setBody(RestWire.cbor.encodeToByteArray(RegisterRequest(phone)))
        }.body<ByteArray>()
        return RestWire.cbor.decodeFromByteArray<RegisterResponse>(bytes)
    }

    /** REST: confirm the registration with [secret], uploading the request built from [keys].
     * [regLockProof] is optional. */
    suspend fun confirm(secret: String, keys: LocalKeys, regLockProof: ByteArray? = null): ConfirmResponse {
        val bytes = http.post(rest("/confirm")) {
            setBody(RestWire.cbor.encodeToByteArray(keys.confirmRequest(phone, secret, regLockProof)))
        }.body<ByteArray>()
        return RestWire.cbor.decodeFromByteArray<ConfirmResponse>(bytes)
    }

    /** WS: set the reg-lock salt and verifier over the authenticated session. Throws when offline. */
    suspend fun setRegLock(salt: ByteArray, verifier: ByteArray) {
        val sock = ws ?: throw ServerError("offline", "not connected")
        sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(SetRegLock(salt, verifier))))
    }

    suspend fun connect(scope: CoroutineScope): Job {
        val sock = http.webSocketSession {
            url {
                protocol = if (secure) URLProtocol.WSS else URLProtocol.WS
                host = this@ZalnemexClient.host; port = this@ZalnemexClient.port; path("/ws")
            }
        }
        ws = sock
        // The handshake (Challenge → Hello, then Welcome or Err) is answered in handle();
        // connect() returns only once it has completed.
        val ready = CompletableDeferred<Unit>()
        // The loop is launched before waiting on the handshake, because the Challenge and Welcome
        // arrive through this same loop. If the socket closes before a Welcome or Err, the loop
        // fails the wait with a "closed" ServerError.
        return scope.launch { receiveLoop(sock, this@ZalnemexClient, ready) }.also {
            // A refused handshake (Err) ends this connection: the client reads offline and the
            // socket closes, which ends the loop.
            try { ready.await() } catch (e: Exception) { if (ws === sock) ws = null; sock.close(); throw e }
        }
    }

    // Clearing ws here comes before the loop's finally runs, so connected reads false at once.
    suspend fun disconnect() {
        ws?.close()
        ws = null
    }

    /** Release the underlying engine (and its connection pool) - call once for good. */
    fun close() { ws = null; http.close() }

    internal suspend fun handle(sock: DefaultClientWebSocketSession, frame: ZalnemexFrame, ready: CompletableDeferred<Unit>) {
        when (frame) {
            is Challenge -> {
                // Sign the domain-separated nonce with the identity key.
                val msg = "zalnemex-ws-auth".toByteArray() + frame.nonce
                sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(Hello(1, phone, identity.sign(msg), appVersion))))
            }
            is Welcome -> { ready.complete(Unit) }
            is Err -> if (!ready.isCompleted) ready.completeExceptionally(ServerError(frame.code, frame.message))
            is Bounce -> bounceFlow.emit(frame.id)
            is BundleFrame -> pendingBundle?.complete(frame.bundle)
            is BlobGrant -> pendingBlobGrant?.complete(frame)
            is OpkCount -> pendingOpkCount?.complete(frame.count)
            is RegisteredResult -> pendingRegistered?.complete(frame.phones.toSet())
            is PresenceUpdate -> presenceFlow.emit(IncomingPresence(frame.phone, frame.state, frame.lastSeen))
            is Ack -> ackFlow.emit(frame.id)
            is Envelope -> {
                // An undecodable payload or a failed decrypt drops the envelope without surfacing
                // an error.
                val payload = runCatching { PayloadWire.decode(frame.payload) }.getOrNull() ?: return
                // The associated data binds id, sender and recipient to the ciphertext, so it must
                // be built with exactly the same fields and order as on the sending side.
                val ad = envelopeAd(frame.id, frame.from, frame.to)
                val dec = sessions.decrypt(frame.from, payload, ad) ?: return // undecryptable -> skip
                // Decoding is guarded so that an unknown or garbled inner message becomes null and
                // falls through to the drop branch.
                when (val decoded = runCatching { PayloadWire.decodeMessage(dec.plaintext) }.getOrNull()) {
                    is TextMessage -> incomingFlow.emit(
                        IncomingText(
                            frame.from, decoded.text, decoded.sentAt, dec.keyChanged,
                            decoded.id, decoded.replyToId, decoded.ttlSeconds,
                        ),
                    )
                    is DeliveryReceipt -> receiptFlow.emit(IncomingReceipt(frame.from, decoded.ids, false, decoded.at))
                    is ReadReceipt -> receiptFlow.emit(IncomingReceipt(frame.from, decoded.ids, true, decoded.at))
                    is Typing -> typingFlow.emit(IncomingTyping(frame.from, decoded.typing))
                    is Reaction -> reactionFlow.emit(IncomingReaction(frame.from, decoded.targetId, decoded.emoji, decoded.add))
                    is EditMessage -> editFlow.emit(IncomingEdit(frame.from, decoded.targetId, decoded.text))
                    is DeleteForEveryone -> editFlow.emit(IncomingEdit(frame.from, decoded.targetId, null))
                    is AttachmentMessage -> attachmentFlow.emit(
                        IncomingAttachment(
                            frame.from, decoded.id, decoded.mime, decoded.name, decoded.size,
                            decoded.blobId, decoded.token, decoded.key, decoded.sentAt, decoded.thumb,
                            decoded.durationMs, decoded.replyToId, decoded.ttlSeconds, dec.keyChanged,
                        ),
                    )
                    null -> {} // undecodable inner message -- drop, never crash
                    else -> signalFlow.emit(IncomingSignal(frame.from, decoded, dec.keyChanged))
                }
            }
            else -> {}
        }
    }

    // ---- Blob attachments --------

    /** Reserve a single-use blob slot for [size] ciphertext bytes. Calls are serialized. */
    suspend fun reserveBlob(size: Long): BlobGrant = blobReserveMutex.withLock {
        val sock = ws ?: throw ServerError("offline", "not connected")
        val deferred = CompletableDeferred<BlobGrant>()
        pendingBlobGrant = deferred
        try {
            sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(BlobReserve(size))))
            // A grant carrying an error is turned into an exception, so callers only ever get back
            // a usable slot. No reply within 15 s throws a timeout.
            withTimeout(15_000) { deferred.await() }.also { grant -> grant.error?.let { throw ServerError("blob", it) } }
        } finally {
            // The waiter is cleared even on timeout, so a late grant finds nothing waiting and is
            // dropped.
            pendingBlobGrant = null
        }
    }

    /** Upload pre-sealed (ciphertext) blob bytes to the granted slot. */
    suspend fun uploadBlob(blobId: String, token: String, ciphertext: ByteArray) {
        val res = http.put(blobUrl(blobId, token)) {
            // The length is set from the ciphertext up front, so the server gets an exact size it
            // can check against the reserved slot.
            header(HttpHeaders.ContentLength, ciphertext.size)
            setBody(ciphertext)
        }
        if (!res.status.isSuccess()) throw ServerError("blob-put", "HTTP ${res.status.value}")
    }

    /** Download a blob to decrypt locally; `null` unless the server answers 200 OK. */
    suspend fun downloadBlob(blobId: String, token: String): ByteArray? {
        val res = http.get(blobUrl(blobId, token))
        // Any status other than 200, such as 206 or 404, gives null rather than partial data.
        if (res.status != HttpStatusCode.OK) return null
        return res.body<ByteArray>()
    }

    private fun blobUrl(blobId: String, token: String): String =
        rest("/blob/$blobId?t=$token")

    /** Send an attachment reference (a blob already uploaded) to [to]. Returns the envelope id. */
    suspend fun sendAttachment(to: String, message: AttachmentMessage, force: Boolean = false): String =
        sendMessage(to, message, force, ephemeral = false, wake = true)

    suspend fun sendText(to: String, text: String, id: String = "", replyToId: String? = null, ttlSeconds: Int = 0, force: Boolean = false) {
        sendMessage(to, TextMessage(text, now(), id, replyToId, ttlSeconds), force, ephemeral = false)
    }

    /** Add/remove an emoji reaction on a message. Returns the envelope id. */
    suspend fun sendReaction(to: String, targetId: String, emoji: String, add: Boolean): String =
        sendMessage(to, Reaction(targetId, emoji, add), force = false, ephemeral = false, wake = false)

    /** Edit a message you sent. Returns the envelope id. */
    suspend fun sendEdit(to: String, targetId: String, text: String): String =
        sendMessage(to, EditMessage(targetId, text, now()), force = false, ephemeral = false, wake = false)

    /** Delete a message you sent, for everyone. Returns the envelope id. */
    suspend fun sendDelete(to: String, targetId: String): String =
        sendMessage(to, DeleteForEveryone(targetId), force = false, ephemeral = false, wake = false)

    /** Send any [ZalnemexMessage]. Returns the envelope id. */
    suspend fun sendSignal(to: String, message: ZalnemexMessage, force: Boolean = false, ephemeral: Boolean = false, wake: Boolean = true): String =
        sendMessage(to, message, force, ephemeral, wake)

    /** Announce a call by its UUID to the server. Throws when offline. */
    suspend fun announceCall(callUuid: ByteArray) {
        val sock = ws ?: throw ServerError("offline", "not connected")
        sock.send(Frame.Binary(fin = true, data = Wire.encode<ZalnemexFrame>(CallAnnounce(callUuid))))
    }

    /** Establish the session if needed (passing [force] on to it), encrypt, send.
     * [ephemeral] and [wake] are carried on the envelope. Returns the envelope id. */
    private suspend fun sendMessage(to: String, message: ZalnemexMessage, force: Boolean, ephemeral: Boolean, wake: Boolean = true): String {
        // The socket is captured before taking the lock. If the connection drops while waiting,
        // the send goes to the old session object.
        val sock = ws ?: throw ServerError("offline", "not connected")
        // The mutex covers session setup and encryption together. Without it, two concurrent sends
        // to a new peer could each fetch a bundle and establish competing sessions, and ratchet
        // state could advance out of order.
        return sendMutex.withLock {
            if (!sessions.hasSession(to)) {
                // A timeout while waiting for the bundle propagates as a
                // TimeoutCancellationException rather than this "unknown" error.
                val bundle = requestBundle(sock, to) ?: throw ServerError("unknown", "no such user: $to")
                sessions.establishOutbound(to, bundle, force)
            }
            // A fresh UUID per envelope is the id that Ack and Bounce later report back on the
            // acks and bounces flows.
            val id = UUID.randomUUID().toString()
            val ad = envelopeAd(id, phone, to)
            val payload = sessions.encrypt(to, PayloadWire.encodeMessage(message), ad)
                ?: throw ServerError("session", "no session for $to")
            // The envelope's own timestamp is taken separately from any sentAt inside the message,
            // so the two may differ by a few milliseconds.
            sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(Envelope(id, phone, to, now(), PayloadWire.encode(payload), ephemeral, wake))))
            id
        }
    }

    /** Ask the server how many one-time prekeys remain (null when offline, on no reply or on error). */
    suspend fun opkCount(): Int? {
        val sock = ws ?: return null
        // opkCount and whichRegistered have no lock. Overlapping calls replace each other's
        // pending reply, and the replaced call then waits out its 10 s timeout and returns null.
        val deferred = CompletableDeferred<Int>()
        pendingOpkCount = deferred
        return try {
            sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(GetOpkCount())))
            withTimeout(10_000) { deferred.await() }
        } catch (e: TimeoutCancellationException) { null } catch (e: CancellationException) { throw e } catch (e: Exception) { null } finally { pendingOpkCount = null }
    }

    /** Upload one-time prekeys to the server. Throws when offline. */
    suspend fun uploadOpks(opks: List<OpkUpload>) {
        val sock = ws ?: throw ServerError("offline", "not connected")
        sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(AddOpks(opks))))
    }

    /** Register this phone's push endpoint with the server. No-op if offline. */
    suspend fun registerPush(endpoint: String) {
        val sock = ws ?: return
        sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(RegisterPush(endpoint))))
    }

    /** Which of [phones] are registered. null when offline or on error/timeout. */
    suspend fun whichRegistered(phones: List<String>): Set<String>? {
        val sock = ws ?: return null
        // An empty query is answered locally without sending anything.
        if (phones.isEmpty()) return emptySet()
        val deferred = CompletableDeferred<Set<String>>()
        pendingRegistered = deferred
        return try {
            sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(IsRegistered(phones))))
            withTimeout(10_000) { deferred.await() }
        } catch (e: TimeoutCancellationException) { null } catch (e: CancellationException) { throw e } catch (e: Exception) { null } finally { pendingRegistered = null }
    }

    /** Opt presence sharing in/out server-side. No-op if offline. */
    suspend fun setPresenceShare(share: Boolean) {
        val sock = ws ?: return
        sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(PresenceShare(share))))
    }

    /** Send our presence state (busy or not). No-op if offline. */
    suspend fun setPresenceState(busy: Boolean) {
        val sock = ws ?: return
        sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(PresenceState(busy))))
    }

    /** The peer phones whose presence we want pushed. No-op if offline. */
    suspend fun subscribePresence(phones: List<String>) {
        val sock = ws ?: return
        sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(PresenceSubscribe(phones))))
    }

    private suspend fun requestBundle(sock: DefaultClientWebSocketSession, peer: String): PrekeyBundle? {
        // requestBundle runs only under sendMutex, which keeps pendingBundle to one waiter at a
        // time.
        val deferred = CompletableDeferred<PrekeyBundle?>()
        pendingBundle = deferred
        sock.send(Frame.Binary(true, Wire.encode<ZalnemexFrame>(GetBundle(peer))))
        return try {
            withTimeout(10_000) { deferred.await() }
        } finally { pendingBundle = null }
    }

    private fun rest(path: String) = (if (secure) "https" else "http") + "://$host:$port$path"
}
