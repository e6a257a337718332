package pl.zalnemex.client

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pl.zalnemex.crypto.E2eeSession
import pl.zalnemex.protocol.VoiceWire
import pl.zalnemex.protocol.seqAad
import pl.zalnemex.protocol.videoAad

class ActiveCall(
    val peer: String,
    val callUuid: ByteArray,
    private val session: E2eeSession,
    private val relay: InetSocketAddress,
    private val myPhone: String,
) {
    @Volatile private var socket = DatagramSocket()
    private var seq = 0
    private var videoSeq = 0
    private var videoFrameId = 0
    private val reassembler = VideoReassembler()
    private var recvJob: Job? = null
    private var bindJob: Job? = null
    /** Scope z [start], używany przez [rebindNetwork] do ponownego uruchomienia odbioru. */
    @Volatile private var scope: CoroutineScope? = null

    val fingerprint: String get() = session.fingerprint
    val postQuantum: Boolean get() = session.postQuantum

    @Volatile var sentFrames = 0
        private set
    @Volatile var receivedFrames = 0
        private set
    @Volatile var sentVideoFrames = 0
        private set
    @Volatile var receivedVideoFrames = 0
        private set

    /**
     * `tryEmit` drops a frame when a slow collector leaves this 256-frame buffer full, so the
     * receive loop never blocks.
     */
    private val framesFlow = MutableSharedFlow<MediaFrame>(extraBufferCapacity = 256)
    val frames: SharedFlow<MediaFrame> = framesFlow

    private val videoFramesFlow = MutableSharedFlow<VideoFrame>(extraBufferCapacity = 64)
    val videoFrames: SharedFlow<VideoFrame> = videoFramesFlow

    /** Rejestruje socket przy relayu (BIND) i startuje odbiór pakietów mowy. */
    internal fun start(scope: CoroutineScope) {
        this.scope = scope
        // The loop is given the socket it should read, so a later rebind can close and replace
        // that socket without touching other loops.
        recvJob = scope.launch(Dispatchers.IO) { receiveLoop(socket) }
        bindJob = scope.launch(Dispatchers.IO) {
            val bind = VoiceWire.encodeBind(callUuid, myPhone)
            // BIND co sekundę, dopóki scope aktywny i socket otwarty
            while (isActive && !socket.isClosed) {
                // Send errors are dropped here; the next loop pass retries one second later.
                runCatching { socket.send(DatagramPacket(bind, bind.size, relay)) }
                delay(1000)
            }
        }
    }

    /**
     * Przepina media na nowy socket po zmianie sieci. [socket] to `@Volatile var`
     * czytane na żywo, więc `sendFrame`/`sendVideoFrame` od razu piszą na nową ścieżkę. Stary socket
     * zamykamy, startujemy nową pętlę odbioru na nowym sockecie i
     * ponawiamy BIND, by relay przywiązał call-UUID do nowego portu.
     * Seq/videoFrameId nie są resetowane.
     */
    fun rebindNetwork() {
        // Without a scope there is nowhere to launch the new receive loop.
        val s = scope ?: return // start() jeszcze nie zaszedł – nie ma czego przepinać
        if (socket.isClosed) return // połączenie już zamknięte
        runCatching {
            val old = socket
            val fresh = DatagramSocket()
            // The new socket is published before the old one closes, so sends switch over without
            // hitting a closed socket.
            socket = fresh                       // od teraz sendFrame/sendVideoFrame piszą tu
            recvJob?.cancel()
            // Closing the old socket is what ends the old receive loop, because the blocking
            // `receive` throws once its socket closes; cancelling the job alone does not interrupt
            // it.
            runCatching { old.close() }          // zwolnij deskryptor (oraz budź starą recv-pętlę wyjątkiem)
            recvJob = s.launch(Dispatchers.IO) { receiveLoop(fresh) }
            val bind = VoiceWire.encodeBind(callUuid, myPhone)          // re-BIND: relay przywiązuje call-UUID do nowego portu/IP
            // Only one immediate BIND is sent here; the periodic bind loop keeps reading `socket`
            // and so also binds the new port.
            runCatching { fresh.send(DatagramPacket(bind, bind.size, relay)) }
        }
    }

    /** Szyfruje ramkę (seq rosnący = AAD) i wysyła do relaya. */
    fun sendFrame(frame: ByteArray) {
        if (socket.isClosed) return // zamknięte – nie zużywaj sekwencji
        // The sequence number is taken before encryption, so a failed encrypt or send still uses
        // it up and no AAD value is ever reused.
        val s = seq++
        val blob = session.encrypt(frame, seqAad(s)) ?: return
        val pkt = VoiceWire.encodeMedia(callUuid, s, blob)
        runCatching { socket.send(DatagramPacket(pkt, pkt.size, relay)) }
            .onSuccess { sentFrames++ }
    }

    /**
     * Wysyła ramkę wideo: tnie na fragmenty ≤[MAX_VIDEO_FRAGMENT] B
     * i każdy szyfruje z własnym seq (AAD zawiera pola nagłówka fragmentu).
     */
    fun sendVideoFrame(frame: ByteArray, keyframe: Boolean, config: Boolean, rotationDeg: Int) {
        if (socket.isClosed || frame.isEmpty()) return
        val fid = videoFrameId++
        val fragCount = (frame.size + MAX_VIDEO_FRAGMENT - 1) / MAX_VIDEO_FRAGMENT
        val flags = VoiceWire.videoFlags(keyframe, config, rotationDeg)
        for (i in 0 until fragCount) {
            val start = i * MAX_VIDEO_FRAGMENT
            val end = minOf(start + MAX_VIDEO_FRAGMENT, frame.size)
            val piece = frame.copyOfRange(start, end)
            // Every fragment gets its own `videoSeq`, so the fragments of one frame carry
            // consecutive sequence numbers.
            val vs = videoSeq++
            val blob = session.encrypt(piece, videoAad(vs, fid, fragCount, i, flags)) ?: continue
            val pkt = VoiceWire.encodeVideo(callUuid, vs, fid, fragCount, i, flags, blob)
            runCatching { socket.send(DatagramPacket(pkt, pkt.size, relay)) }
        }
        // This counts the frame even when some fragment sends failed.
        sentVideoFrames++
    }

    private fun receiveLoop(sock: DatagramSocket) {
        // The buffer is shared by every packet in the loop; datagrams longer than 2048 bytes are
        // truncated to fit.
        val buf = ByteArray(2048)
        while (!sock.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try {
                sock.receive(p)
            } catch (_: Exception) {
                return // socket zamknięty (rozmowa się zakończyła)
            }
            when (val pkt = VoiceWire.decode(p.data, p.length)) {
                is VoiceWire.Media -> {
                    // Packets for another call UUID are ignored.
                    if (!pkt.callUuid.contentEquals(callUuid)) continue
                    val plain = session.decrypt(pkt.blob, seqAad(pkt.seq)) ?: continue
                    receivedFrames++
                    framesFlow.tryEmit(MediaFrame(pkt.seq, plain))
                }
                is VoiceWire.Video -> {
                    if (!pkt.callUuid.contentEquals(callUuid)) continue
                    // AAD złożony z pól nagłówka: zmanipulowany frameId/fragIdx/flags → odszyfrowanie
                    // się nie powiedzie → fragment odrzucony.
                    val plain = session.decrypt(
                        pkt.blob,
                        videoAad(pkt.seq, pkt.frameId, pkt.fragCount, pkt.fragIdx, pkt.flags),
                    ) ?: continue
                    val frame = reassembler.accept(
                        pkt.frameId, pkt.fragCount, pkt.fragIdx,
                        pkt.keyframe, pkt.config, pkt.rotation, plain,
                    ) ?: continue // brak gotowej ramki
                    receivedVideoFrames++
                    videoFramesFlow.tryEmit(frame)
                }
                else -> Unit
            }
        }
    }

    fun close() {
        recvJob?.cancel()
        bindJob?.cancel()
        // Closing the socket ends the blocking receive and stops the bind loop's condition.
        socket.close()
    }

    private companion object {
        // maksymalny rozmiar fragmentu ramki wideo w bajtach
        const val MAX_VIDEO_FRAGMENT = 1100
    }
}
