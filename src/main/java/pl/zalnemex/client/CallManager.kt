package pl.zalnemex.client

import com.google.crypto.tink.subtle.X25519
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import pl.zalnemex.crypto.E2eeSession
import pl.zalnemex.crypto.HybridKem
import pl.zalnemex.protocol.CallAnswer
import pl.zalnemex.protocol.CallEnd
import pl.zalnemex.protocol.CallOffer
import pl.zalnemex.protocol.VideoStart
import pl.zalnemex.protocol.VideoStop
import pl.zalnemex.protocol.VoiceWire
import pl.zalnemex.protocol.toHex

/**
 * Drives voice and video calls. Signaling messages (call offers / answers /
 * end / video toggles) travel through [ZalnemexClient.sendSignal]; the media
 * itself runs over the relay at `relayHost:relayPort`.
 */
class CallManager(
    private val client: ZalnemexClient,
    private val myPhone: String,
    private val relayHost: String,
    private val relayPort: Int,
) {
    private val incomingFlow = MutableSharedFlow<IncomingCall>(extraBufferCapacity = 8)
    val incomingCalls: SharedFlow<IncomingCall> = incomingFlow

    /** Emits the calling-UUID of every call the peer ended. */
    private val endedFlow = MutableSharedFlow<ByteArray>(extraBufferCapacity = 8)
    val callEnded: SharedFlow<ByteArray> = endedFlow

    /** Fired when the peer toggles their camera. */
    private val videoSignalFlow = MutableSharedFlow<VideoSignal>(extraBufferCapacity = 8)
    val videoSignals: SharedFlow<VideoSignal> = videoSignalFlow

    private val pendingAnswers = ConcurrentHashMap<String, CompletableDeferred<CallAnswer>>()
    private val active = ConcurrentHashMap<String, ActiveCall>()

    /**
     * Peer and calling-UUID of each of OUR in-flight outgoing calls, keyed by
     * the UUID's hex form. Used by [cancelOutgoing] to tell those peers.
     */
    private val outgoing = ConcurrentHashMap<String, Pair<String, ByteArray>>()

    private val rng = SecureRandom()

    /**
     * Collects call signals for `scope`'s lifetime.
     */
    fun start(scope: CoroutineScope) {
        scope.launch {
            client.signals.collect { signal ->
                val from = signal.from
                // Answers are matched only by the hex UUID in pendingAnswers; an answer with no
                // pending entry, whether it arrived late or is a duplicate, is discarded by the
                // null-safe complete.
                when (val message = signal.message) {
                    is CallOffer -> incomingFlow.emit(IncomingCall(from, message))
                    is CallAnswer ->
                        pendingAnswers.remove(message.callUuid.toHex())?.complete(message)
                    is CallEnd -> {
                        // A CallEnd can refer to an established call or to one of our offers still
                        // waiting for an answer; both maps are cleared so either case is handled.
                        val call = active.remove(message.callUuid.toHex())
                        call?.close()
                        pendingAnswers.remove(message.callUuid.toHex())
                            ?.completeExceptionally(
                                CallRejectedException(from, message.reason),
                            )
                        // tryEmit never suspends the signal collector; with 8 slots of extra
                        // buffer, an end is dropped only if more than 8 are already waiting for a
                        // slow subscriber.
                        endedFlow.tryEmit(message.callUuid)
                    }
                    is VideoStart ->
                        videoSignalFlow.tryEmit(VideoSignal(from, message.callUuid, true))
                    is VideoStop ->
                        videoSignalFlow.tryEmit(VideoSignal(from, message.callUuid, false))
                    else -> Unit
                }
            }
        }
    }

    /** Outgoing call. Awaits the answer (up to 60 s for the callee to ring). */
    suspend fun call(peer: String, scope: CoroutineScope, video: Boolean = false): ActiveCall {
        val callUuid = ByteArray(VoiceWire.UUID_LEN).also { rng.nextBytes(it) }
        val (xPrivate, xPublic) = E2eeSession.generateKeyPair()
        val (kemPrivate, kemPublic) = HybridKem.generateKeyPair()

        val answerDeferred = CompletableDeferred<CallAnswer>()
        // Registered before the offer goes out, so an answer that arrives quickly still finds its
        // deferred in pendingAnswers.
        pendingAnswers[callUuid.toHex()] = answerDeferred
        outgoing[callUuid.toHex()] = peer to callUuid

        // If the server cannot deliver this offer, it reports a bounce
        // carrying the offer's id (the value returned by sendSignal). Fail
        // the call at once instead of waiting out the answer timeout.
        val offerId = AtomicReference("")
        // The watcher is launched before the offer is sent so a bounce arriving right after
        // sendSignal returns is not missed; offerId is still empty until then, and the isNotEmpty
        // check keeps an empty bounce id from matching.
        val bounceWatch = scope.launch {
            client.bounces.collect { id ->
                if (id.isNotEmpty() && id == offerId.get()) {
                    answerDeferred.completeExceptionally(CallUnavailableException(peer))
                }
            }
        }
        try {
            client.announceCall(callUuid)
            offerId.set(
                client.sendSignal(
                    peer, CallOffer(callUuid, xPublic, kemPublic, video),
                ),
            )
            // The offer timeout and a bounce both surface here as exceptions; either way the
            // finally block below drops the pending entries, so a late answer or bounce for this
            // UUID is ignored.
            val answer = withTimeout(60_000) { answerDeferred.await() }
            // Both shared secrets feed one session, bound by a transcript whose key order (caller
            // keys, then callee keys) must match the order used in accept.
            val xShared = X25519.computeSharedSecret(xPrivate, answer.xPub)
            val kemShared = HybridKem.decapsulate(kemPrivate, answer.kemCt)
            // The caller side passes true; the callee uses the mirrored false.
            return startActive(
                peer,
                callUuid,
                E2eeSession.createHybrid(
                    xShared, kemShared, callUuid,
                    E2eeSession.hybridTranscript(xPublic, kemPublic, answer.xPub, answer.kemCt),
                    true,
                ),
                scope,
            )
        } finally {
            // Runs on success, timeout, bounce and cancellation alike, so the bounce collector
            // never outlives this call and cancelOutgoing no longer targets it.
            bounceWatch.cancel()
            pendingAnswers.remove(callUuid.toHex())
            outgoing.remove(callUuid.toHex())
        }
    }

    /**
     * Cancels our in-flight outgoing calls — a CallEnd to each pending peer.
     * Send failures are ignored.
     */
    suspend fun cancelOutgoing() {
        // Iterates over a snapshot because call() removes its entry concurrently when it finishes.
        outgoing.values.toList().forEach { (peer, uuid) ->
            runCatching {
                client.sendSignal(peer, CallEnd(uuid, "canceled"))
            }
        }
    }

    /** Accepts an already-received incoming call offer. */
    suspend fun accept(incoming: IncomingCall, scope: CoroutineScope, video: Boolean = false): ActiveCall {
        val offer = incoming.offer
        val (xPrivate, xPublic) = E2eeSession.generateKeyPair()
        val (kemCiphertext, kemShared) = HybridKem.encapsulate(offer.kemPub)
        val xShared = X25519.computeSharedSecret(xPrivate, offer.xPub)
        // The transcript argument order mirrors call(): the offer's keys first, then ours, with
        // false for the callee role. Swapping either side breaks agreement on the session.
        val session = E2eeSession.createHybrid(
            xShared, kemShared, offer.callUuid,
            E2eeSession.hybridTranscript(offer.xPub, offer.kemPub, xPublic, kemCiphertext),
            false,
        )

        // The call is announced to the relay before the answer is sent, so media from the caller,
        // who starts as soon as the answer arrives, can find it.
        client.announceCall(offer.callUuid)
        val answer = CallAnswer(offer.callUuid, xPublic, kemCiphertext, video)
        client.sendSignal(incoming.from, answer)

        return startActive(incoming.from, offer.callUuid, session, scope)
    }

    /** Pushes our camera-on toggle to the peer. */
    suspend fun sendVideoStart(call: ActiveCall) {
        runCatching {
            client.sendSignal(call.peer, VideoStart(call.callUuid))
        }
    }

    /** Pushes our camera-off toggle to the peer. */
    suspend fun sendVideoStop(call: ActiveCall) {
        runCatching {
            client.sendSignal(call.peer, VideoStop(call.callUuid))
        }
    }

    /** Hangs up an active call. */
    suspend fun hangup(call: ActiveCall) {
        // The call is removed before the CallEnd is sent, so the peer's own CallEnd echoing back
        // finds nothing to close twice.
        active.remove(call.callUuid.toHex())
        call.close()
        runCatching {
            client.sendSignal(call.peer, CallEnd(call.callUuid, "hangup"))
        }
    }

    /** Declines an incoming call (tells the caller we rejected it). */
    suspend fun reject(incoming: IncomingCall) {
        runCatching {
            client.sendSignal(
                incoming.from,
                CallEnd(incoming.offer.callUuid, "rejected"),
            )
        }
    }

    private fun startActive(
        peer: String,
        callUuid: ByteArray,
        session: E2eeSession,
        scope: CoroutineScope,
    ): ActiveCall {
        val call = ActiveCall(
            peer, callUuid, session,
            InetSocketAddress(relayHost, relayPort),
            myPhone,
        )
        // Registered before start, so a CallEnd handled concurrently can find and close the call.
        active[callUuid.toHex()] = call
        call.start(scope)
        return call
    }

    /**
     * Re-binds the socket of every active call to the device's current
     * network. Failures are ignored per call.
     */
    fun onNetworkChanged() {
        active.values.forEach { call -> runCatching { call.rebindNetwork() } }
    }

    /**
     * Re-announces every active call to the relay. Failures are ignored
     * per call.
     */
    suspend fun reannounceActive() {
        active.values.forEach { call -> runCatching { client.announceCall(call.callUuid) } }
    }
}
