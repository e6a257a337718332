package pl.zalnemex.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Process
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.zalnemex.client.ActiveCall
import pl.zalnemex.client.VoiceCodec
import pl.zalnemex.protocol.JitterBuffer

/**
 * Audio of a 1:1 call, the single-stream form of [GroupAudioEngine]: the microphone is encoded
 * and sent as frames; received frames go through a jitter buffer and the decoder (FEC or
 * concealment for a missing frame) to one AudioTrack. Routing is [DialAudio]'s.
 */
class AudioCallEngine(
    private val call: ActiveCall,
    private val context: Context,
) {
    /**
     * Filled by the collector coroutine and drained by the play thread, so it is touched only
     * under synchronized(jitter).
     */
    private val jitter = JitterBuffer()
    /**
     * The decoder is used only on the play thread and the encoder only on the record thread.
     */
    private val decoder = VoiceCodec.Decoder()
    private val encoder = VoiceCodec.Encoder()
    private val audio = context.getSystemService(AudioManager::class.java)
    /**
     * Read by both audio threads; stop() or fail() clears it to end both loops.
     */
    @Volatile private var running = false
    @Volatile private var muted = false
    private var recordThread: Thread? = null
    private var playThread: Thread? = null
    private var collectJob: Job? = null

    /** Frames filled by concealment, and frames recovered from the next frame's FEC. */
    @Volatile var concealed = 0
        private set
    @Volatile var recovered = 0
        private set

    fun start(scope: CoroutineScope) {
        // A second start while running is ignored, so no second pair of threads is created.
        if (running) return
        running = true
        DialAudio.start(context, false)
        collectJob = scope.launch {
            // Frames are inserted by seq, so ones that arrive out of order are put back in
            // sequence by the jitter buffer.
            call.frames.collect { f -> synchronized(jitter) { jitter.insert(f.seq, f.payload) } }
        }
        recordThread = thread(name = "zalnemex-mic") { recordLoop() }
        playThread = thread(name = "zalnemex-speaker") { playLoop() }
    }

    fun stop() {
        // Both loops check running on each pass; each join waits at most 1 s before audio routing
        // is stopped.
        running = false
        collectJob?.cancel()
        recordThread?.join(1000)
        playThread?.join(1000)
        DialAudio.stop()
    }

    fun setSpeakerphone(on: Boolean) = DialAudio.setSpeaker(on)

    /** Muted, the microphone sends silence frames. */
    fun setMuted(on: Boolean) { muted = on }

    /** Encoder bitrate in bps. */
    fun targetBitrate(): Int = encoder.getBitrate()

    fun hasBluetooth(): Boolean =
        audio?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
        } ?: false

    /** The output device in use, as a label. */
    fun currentRoute(): String {
        val s = AppCore.str()
        // Without an AudioManager the label falls back to the earpiece.
        val am = audio ?: return s.audioEarpiece
        @Suppress("DEPRECATION")
        val type = when {
            // From API 31 the communication device is asked; older versions use the deprecated
            // flags, with the speaker checked before SCO.
            Build.VERSION.SDK_INT >= 31 -> am.communicationDevice?.type
            am.isSpeakerphoneOn -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            am.isBluetoothScoOn -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            else -> null
        }
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> s.audioSpeaker
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> s.audioBluetooth
            AudioDeviceInfo.TYPE_HEARING_AID -> s.audioHearingAid
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> s.audioWiredHeadset
            AudioDeviceInfo.TYPE_USB_HEADSET -> s.audioUsb
            else -> s.audioEarpiece
        }
    }

    private fun recordLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        var record: AudioRecord? = null
        var aec: AcousticEchoCanceler? = null
        var ns: NoiseSuppressor? = null
        var agc: AutomaticGainControl? = null
        try {
            val minBuf = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // 48 kHz mono 16-bit; the buffer is at least 960 samples × 2 bytes × 4 = 7680 bytes,
            // 80 ms at 48 kHz.
            val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 960 * 2 * 4))
            record = rec
            // A recorder that failed to initialize ends the call; the finally block still releases
            // it.
            if (rec.state != AudioRecord.STATE_INITIALIZED) return fail()
            // Each effect is optional: it is skipped when unavailable, and create may return null.
            if (AcousticEchoCanceler.isAvailable()) aec = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { setEnabled(true) }
            if (NoiseSuppressor.isAvailable()) ns = NoiseSuppressor.create(rec.audioSessionId)?.apply { setEnabled(true) }
            if (AutomaticGainControl.isAvailable()) agc = AutomaticGainControl.create(rec.audioSessionId)?.apply { setEnabled(true) }
            val buf = ShortArray(VoiceCodec.FRAME_SAMPLES)
            rec.startRecording()
            while (running) {
                var read = 0
                // Short reads are added up until one full frame is read, or until running is
                // cleared.
                while (read < buf.size && running) {
                    val n = rec.read(buf, read, buf.size - read)
                    // A zero or negative result, an error code, ends both loops.
                    if (n <= 0) return fail()
                    read += n
                }
                // A partial frame left after stop is dropped, not encoded.
                if (read < buf.size) continue
                // Muted, zeros are encoded and frames keep being sent.
                if (muted) buf.fill(0)
                // A null from encode sends nothing for this frame.
                encoder.encode(buf)?.let { call.sendFrame(it) }
            }
        } catch (_: Throwable) {
            fail()
        } finally {
            // Each release has its own runCatching, so one failure doesn't skip the rest; the
            // recorder is stopped before it is released.
            runCatching { aec?.release() }
            runCatching { ns?.release() }
            runCatching { agc?.release() }
            record?.let { runCatching { it.stop() }; runCatching { it.release() } }
        }
    }

    private fun playLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        var track: AudioTrack? = null
        try {
            val minBuf = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(48000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build())
                .setBufferSizeInBytes(maxOf(minBuf, 960 * 2 * 4))
                .build()
            val silence = ShortArray(VoiceCodec.FRAME_SAMPLES)
            track.play()
            while (running) {
                // Decoding also runs inside the lock, so poll and decode see the same buffer
                // state.
                val pcm = synchronized(jitter) {
                    when (val poll = jitter.poll()) {
                        is JitterBuffer.Frame -> decoder.decode(poll.payload)
                        is JitterBuffer.FecRecover -> decoder.decodeFec(poll.nextPayload)?.also { recovered++ }
                            ?: decoder.conceal().also { concealed++ }
                        JitterBuffer.Lost -> decoder.conceal().also { concealed++ }
                        // Nothing due yet: silence plays without touching the decoder or the
                        // counters.
                        JitterBuffer.Waiting -> null
                    }
                } ?: silence
                // The blocking write paces the loop at one 20 ms frame per pass.
                track.write(pcm, 0, pcm.size)
            }
        } catch (_: Throwable) {
            fail()
        } finally {
            track?.let { runCatching { it.stop() }; runCatching { it.release() } }
        }
    }

    /** A failure in either loop ends both. */
    private fun fail() {
        // Only clears running; each loop then frees its own device in its finally block.
        running = false
    }
}
