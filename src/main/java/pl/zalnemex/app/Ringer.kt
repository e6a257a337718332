package pl.zalnemex.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri

/** Ringtone for an incoming call and ringback for an outgoing one; called on Main. */
object Ringer {
    private var player: MediaPlayer? = null
    private var tone: ToneGenerator? = null

    /** Loops the chosen call ringtone (or the system default) on the ringtone stream. */
    fun incoming(ctx: Context, group: Boolean) {
        stop()
        val uri = AppCore.callRingtone(group)?.let(Uri::parse)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: return
        val mp = MediaPlayer()
        player = mp
        runCatching {
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            mp.setDataSource(ctx, uri)
            mp.isLooping = true
            mp.prepare()
            mp.start()
        }.onFailure { stop() }
    }

    /** The repeating ringback tone on the voice-call stream. */
    fun ringback() {
        stop()
        tone = runCatching {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        }.getOrNull()
    }

    fun stop() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        tone?.let { runCatching { it.stopTone() }; it.release() }
        tone = null
    }
}
