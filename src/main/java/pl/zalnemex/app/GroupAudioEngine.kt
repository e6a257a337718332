/*
 * Captures 48 kHz mono microphone audio in 960-sample frames, encodes it and sends it through the
 * call. Incoming frames are sorted by sender into their own jitter buffer and decoder. A separate
 * playback thread sums and clips the decoded frames into one output track. start() sets the shared
 * running flag that both threads poll, switches audio mode and routing, and launches a coroutine
 * that fills the per-sender buffers. stop() clears the flag, cancels that coroutine, waits briefly
 * for the threads and restores the saved mode.
 */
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
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.zalnemex.client.ActiveGroupCall
import pl.zalnemex.client.VoiceCodec
import pl.zalnemex.protocol.JitterBuffer

/**
 * Audio rozmowy grupowej: mikrofon jest kodowany i wysyłany jako ramki,
 * a odebrane ramki każdego mówiącego trafiają do jego własnego jitter buffera
 * i dekodera. Zdekodowane próbki są sumowane sample-po-sample z saturacją
 * (klip na krańce zamiast przekręcenia) i grane przez jeden AudioTrack.
 */
class GroupAudioEngine(
    private val call: ActiveGroupCall,
    context: Context,
) {
    /**
     * One entry per senderId, created when that sender's first frame arrives. The collector
     * coroutine writes to it and the playback thread iterates it, which is why a concurrent map is
     * used.
     */
    private val speakers = ConcurrentHashMap<Int, PerSpeaker>()
    /**
     * Volatile because the recording and playback threads read it, while start, stop and failAudio
     * write it from other threads.
     */
    @Volatile private var running = false
    private var recordThread: Thread? = null
    private var playThread: Thread? = null
    private var collectJob: Job? = null

    /**
     * Read once per captured frame. When true, the frame is zeroed but still encoded and sent, so
     * silence keeps flowing instead of a gap.
     */
    @Volatile var muted = false

    private val audio = context.getSystemService(AudioManager::class.java)
    /**
     * Holds the mode from before the call so that restoreAudio can put it back.
     */
    private var savedMode = AudioManager.MODE_NORMAL

    fun start(scope: CoroutineScope) {
        // This only guards while running is true. After stop or failAudio clears it, another call
        // launches fresh threads and a new collector.
        if (running) return
        running = true
        routeAudioForCall()

        collectJob = scope.launch {
            call.frames.collect { gf ->
                val s = speakers.getOrPut(gf.senderId) { PerSpeaker() }
                // The lock is needed because playLoop polls this same buffer from the playback
                // thread.
                synchronized(s.lock) { s.jitter.insert(gf.seq, gf.payload) }
            }
        }

        recordThread = thread(name = "zalnemex-gmic") { recordLoop() }
        playThread = thread(name = "zalnemex-gspeaker") { playLoop() }
    }

    /** Przełącza audio w tryb rozmowy i kieruje dźwięk do słuchawki. */
    private fun routeAudioForCall(): Result<Result<Unit>> = runCatching {
        // With no AudioManager, nothing is changed and the call still counts as success.
        val audio = audio ?: return@runCatching Result.success(Unit)
        // Zapamiętaj zanim nadpisujemy, przywrócimy w stop().
        savedMode = audio.mode
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        routeTo(toSpeaker = false)
    }

    /** Przełącz natychmiast w trakcie grupowej. */
    fun setSpeakerphone(on: Boolean) {
        routeTo(on)
    }

    private fun routeTo(toSpeaker: Boolean): Result<Unit> = runCatching {
        val audio = audio ?: return@runCatching
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val want = if (toSpeaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                       else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            val dev = audio.availableCommunicationDevices.firstOrNull { it.type == want }
            // Przy braku wybranego jawnie porzucamy override i oddajemy decyzję system.
            if (dev != null) audio.setCommunicationDevice(dev) else audio.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = toSpeaker
        }
    }

    private fun restoreAudio(): Result<Unit> = runCatching {
        val audio = audio ?: return@runCatching
        // The device override is cleared first, then the mode saved in routeAudioForCall is
        // written back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice()
        else @Suppress("DEPRECATION") run { audio.isSpeakerphoneOn = false }
        audio.mode = savedMode
    }

    fun stop() {
        running = false
        // Cancelling collection stops new frames from being inserted while the threads wind down.
        collectJob?.cancel()
        // Each join waits at most 1000 ms. If a thread is still blocked in read or write after
        // that, stop carries on and restores audio regardless.
        recordThread?.join(1000)
        playThread?.join(1000)
        restoreAudio()
    }

    private fun recordLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        // Efekty (AEC, NS, AGC) włączane tylko wtedy, gdy urządzenie je udostępnia.
        var record: AudioRecord? = null
        var aec: AcousticEchoCanceler? = null
        var ns: NoiseSuppressor? = null
        var agc: AutomaticGainControl? = null
        try {
            // 960 samples at 48000 Hz is 20 ms. The floor of 960 * 2 * 4 = 7680 bytes holds four
            // frames of 16-bit samples.
            val minBuf = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                48000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, 960 * 2 * 4)
            )
            record = rec
            // Returning here still runs the finally block, so the recorder is released.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                failAudio("AudioRecord nie zainicjalizowany")
                return
            }
            if (AcousticEchoCanceler.isAvailable()) {
                // create can return null, in which case the effect stays null and is skipped on
                // release.
                aec = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { setEnabled(true) }
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(rec.audioSessionId)?.apply { setEnabled(true) }
            }
            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(rec.audioSessionId)?.apply { setEnabled(true) }
            }
            val encoder = VoiceCodec.Encoder()

            val buf = ShortArray(960)
            rec.startRecording()
            while (running) {
                var read = 0
                // read may return fewer samples than requested, so the loop keeps reading until a
                // full 960-sample frame is filled.
                while (read < buf.size && running) {
                    val n = rec.read(buf, read, buf.size - read)
                    // failAudio clears running, which ends this loop and the playback loop as
                    // well.
                    if (n <= 0) { failAudio("AudioRecord.read $n"); break }
                    read += n
                }
                // A partial frame is dropped. continue then re-checks running, which is false at
                // this point.
                if (read < buf.size) continue
                if (muted) buf.fill(0)
                val pkt = encoder.encode(buf)
                // A null result from the encoder means nothing is sent for this frame.
                if (pkt != null) call.sendFrame(pkt)
            }
        } catch (e: Throwable) {
            failAudio("recordLoop", e)
        } finally {
            runCatching { aec?.release() }
            runCatching { ns?.release() }
            runCatching { agc?.release() }
            record?.let { runCatching { it.stop() }; runCatching { it.release() } }
        }
    }

    /**
     * Logs the error and clears running so both audio threads exit. Audio routing is restored only
     * by stop.
     */
    private fun failAudio(where: String, t: Throwable? = null) {
        android.util.Log.e("zalnemex-gaudio", "błąd audio: $where", t)
        running = false
    }

    private fun playLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        var track: AudioTrack? = null
        try {
            val minBuf = AudioTrack.getMinBufferSize(
                48000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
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

            val mix = IntArray(960)
            val out = ShortArray(960)
            track.play()
            while (running) {
                mix.fill(0)
                // Iteration over the concurrent map is weakly consistent. A speaker added
                // mid-round may be mixed now or only from the next round.
                for (s in speakers.values) {
                    val pcm = synchronized(s.lock) {
                        when (val poll = s.jitter.poll()) {
                            // Brak ramki od mówiącego: FEC z następnej ramki, a gdy się nie da — ukrywanie straty.
                            is JitterBuffer.Frame     -> s.decoder.decode(poll.payload)
                            is JitterBuffer.FecRecover -> s.decoder.decodeFec(poll.nextPayload) ?: s.decoder.conceal()
                            JitterBuffer.Lost          -> s.decoder.conceal()
                            // Waiting yields null, so the continue below skips that speaker and it
                            // adds nothing to this frame.
                            JitterBuffer.Waiting       -> null
                        }
                    } ?: continue
                    // Samples are accumulated in Int so the sum cannot wrap. For example, two
                    // speakers at 20000 give 40000.
                    for (i in pcm.indices) mix[i] += pcm[i]
                }
                // Saturacja: przy dwóch mówiących naraz suma wychodzi poza ±32767,
                // `coerceIn` tnie do krańców zamiast przerzucać polaryność jak
                // zwykłe `toShort()` — to słyszalny trzask, nie ciche sklipnięcie.
                for (i in 0 until 960) {
                    // Following the example above, 40000 becomes 32767 and -40000 becomes -32768.
                    out[i] = mix[i].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
                // The short-array write blocks while the track buffer is full, which paces this
                // loop to the playback clock at about one 20 ms frame per pass.
                track.write(out, 0, out.size)
            }
        } catch (e: Throwable) {
            failAudio("playLoop", e)
        } finally {
            track?.let { runCatching { it.stop() }; runCatching { it.release() } }
        }
    }

    /**
     * Per-sender state. The lock serializes buffer inserts from the collector with the poll and
     * decode in playLoop.
     */
    private class PerSpeaker {
        val jitter = JitterBuffer()
        val decoder = VoiceCodec.Decoder()
        val lock = Any()
    }
}
