package pl.zalnemex.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Audio routing for the 1:1 call — holds the audio system in COMMUNICATION mode
 * while active and pins the output device.
 *
 *  - speaker = built-in speaker; otherwise a Bluetooth / wired / USB headset or
 *    hearing aid if one is present, else the built-in earpiece.
 *  - stop() restores the audio mode that was in place before start().
 */
object DialAudio {
    private var audio: AudioManager? = null
    private var savedMode = AudioManager.MODE_NORMAL
    private var active = false

    @Synchronized
    fun start(context: Context, speaker: Boolean) {
        val am = context.getSystemService(AudioManager::class.java) ?: return
        audio = am
        if (!active) {
            // Only the first start() records the prior mode, so a repeated start() mid-call cannot
            // overwrite it with COMMUNICATION and leave stop() restoring the wrong mode.
            savedMode = am.mode
            active = true
        }
        runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
        route(am, speaker)
    }

    /** Flip the output device mid-call. */
    @Synchronized
    fun setSpeaker(speaker: Boolean) {
        val am = audio ?: return
        if (active) route(am, speaker)
    }

    /** Restore the pre-call audio mode and clear the communication device. */
    @Synchronized
    fun stop() {
        val am = audio ?: return
        // Clearing active first means a second stop() does nothing, and savedMode is restored only
        // once per start().
        if (!active) return
        active = false
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                am.clearCommunicationDevice()
            } else {
                am.isSpeakerphoneOn = false
                @Suppress("DEPRECATION")
                runCatching { am.stopBluetoothSco() }
            }
        }
        // Restoring the mode runs even if clearing the device threw, because each step is wrapped
        // separately.
        runCatching { am.mode = savedMode }
    }

    private fun route(am: AudioManager, speaker: Boolean) =
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                val wanted = if (speaker) listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                else listOf(
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_HEARING_AID,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                )
                val devices = am.availableCommunicationDevices
                // Earlier entries in the wanted list win: a Bluetooth SCO headset is preferred
                // over wired, and the earpiece is the last resort.
                val target = wanted.firstNotNullOfOrNull { type ->
                    devices.firstOrNull { it.type == type }
                }
                // With no matching device the pinned device is cleared and the system picks the
                // route.
                if (target != null) am.setCommunicationDevice(target) else am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                run {
                    // Before API 31, Bluetooth SCO is used only when not on speaker and the device
                    // reports SCO as usable off-call; otherwise SCO is stopped and the
                    // speakerphone flag decides.
                    if (!speaker && am.isBluetoothScoAvailableOffCall) {
                        am.isSpeakerphoneOn = false
                        runCatching {
                            am.startBluetoothSco()
                            am.isBluetoothScoOn = true
                        }
                    } else {
                        runCatching { am.stopBluetoothSco() }
                        am.isSpeakerphoneOn = speaker
                    }
                }
            }
        }
}
