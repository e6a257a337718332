package pl.zalnemex.app

import android.content.Context
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import pl.zalnemex.client.ActiveGroupCall

/**
 * Video of a group call: camera → H.264 (640×480, ~15 fps, ~500 kbps) → the group call's
 * video send; each sender's frames → its own decoder → the surface set for that sender.
 */
class GroupVideoEngine(
    private val call: ActiveGroupCall,
    context: Context,
) {
    /**
     * 15 fps at 500_000 bit/s. Each encoded frame goes straight to the call's video send.
     */
    private val camera = CameraEncoder(context, 15, 500_000, call::sendVideoFrame)
    /**
     * One decoder per sender, created on its first frame or on its first surface, whichever comes
     * first.
     */
    private val decoders = ConcurrentHashMap<Int, VideoDecoder>()
    /**
     * Concurrent maps, because the frame collector and the once-a-second refresh run in separate
     * coroutines.
     */
    private val lastFrameAt = ConcurrentHashMap<Int, Long>()
    private val senderIds = MutableStateFlow<List<Int>>(emptyList())
    private var jobs: List<Job> = emptyList()

    /** Sender ids whose video arrived within the last [SENDER_TIMEOUT_MS], in id order. */
    val activeVideoSenders: Flow<List<Int>> = senderIds

    fun setLocalSurface(surface: Surface?) = camera.setPreview(surface)

    /**
     * Setting a surface before any frame arrives already creates that sender's decoder.
     */
    fun setRemoteSurface(senderId: Int, surface: Surface?) = decoder(senderId).setSurface(surface)

    /** The phone of [senderId], as announced in the call. */
    fun labelFor(senderId: Int): String? = call.phoneOf(senderId)

    fun start(scope: CoroutineScope) {
        jobs = listOf(
            scope.launch(Dispatchers.IO) {
                call.videoFrames.collect { f ->
                    lastFrameAt[f.senderId] = System.currentTimeMillis()
                    refreshSenders()
                    decoder(f.senderId).feed(f.payload, f.keyframe, f.config, f.rotation)
                }
            },
            // A sender whose frames stop drops out of the list.
            scope.launch {
                while (true) {
                    // With the 3 s timeout, a silent sender drops out within 3 to 4 s of its last
                    // frame.
                    delay(1000)
                    refreshSenders()
                }
            },
        )
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        camera.stop()
        decoders.values.forEach { it.release() }
    }

    fun startCamera() = camera.start()
    fun stopCamera() = camera.stop()
    fun switchCamera() = camera.switch()

    private fun decoder(senderId: Int) = decoders.getOrPut(senderId) { VideoDecoder() }

    private fun refreshSenders() {
        val since = System.currentTimeMillis() - SENDER_TIMEOUT_MS
        // Example: sender 7 last sent at t=10000 and sender 3 at t=12500. At t=13500, since is
        // 10500, so the list is [3].
        senderIds.value = lastFrameAt.filterValues { it >= since }.keys.sorted()
    }

    private companion object {
        const val SENDER_TIMEOUT_MS = 3000L
    }
}
