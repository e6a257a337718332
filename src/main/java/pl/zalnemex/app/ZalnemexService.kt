package pl.zalnemex.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Foreground service:
 *  • persistent status notification reflecting the connection state,
 *  • per-message notifications raised by AppCore,
 *  • an incoming-call notification while a call waits to be answered,
 *  • an in-call notification while a call is active,
 *  • ringtone/ringback while an incoming or outgoing call waits (mirrors AppCore's call
 *    state, so it stops the moment the call connects / is dismissed).
 */
class ZalnemexService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var callActive = false

    /// Initialise + promote straight away: a service started with startForegroundService
    /// has to call startForeground promptly.
    override fun onCreate() {
        super.onCreate()
        AppCore.init(applicationContext)
        Notifications.ensureChannels(this)
        // Promotes before observe() starts collecting, since a service started with
        // startForegroundService must call startForeground promptly. The collectors then
        // re-promote with id 1 to swap the notification and types.
        promote(Notifications.ongoing(this, AppCore.connected.value), false, false)
        observe()
        watchNetwork()
    }

    /// Tells AppCore when the default network switches to a different one.
    private var connectivity: ConnectivityManager? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private fun watchNetwork() {
        // Without a ConnectivityManager, network changes are simply not reported. The service
        // itself keeps running.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        connectivity = cm
        var current: Network? = null
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val prev = current
                current = network
                // The first onAvailable only records the network. AppCore is told only when a
                // later callback reports a different one, so a reconnect to the same network stays
                // silent.
                if (prev != null && prev != network) AppCore.onNetworkChanged()
            }
        }
        netCallback = cb
        // A failed registration is ignored. netCallback stays set, and the matching unregister in
        // onDestroy is also wrapped in runCatching.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
    }

    private fun observe() {
        // Active call → in-call notification with the microphone (and, if on, camera)
        // foreground-service type; otherwise the status notification.
        scope.launch {
            combine(
                AppCore.connected,
                AppCore.activeCall,
                AppCore.activeGroupCall,
                AppCore.localCameraOn,
                AppCore.groupCameraOn,
            ) { connected, call, group, camera, groupCamera -> Quad(connected, call, group, camera || groupCamera) }
                .collect { (connected, call, group, cameraOn) ->
                    val isGroup = group != null
                    // A 1-to-1 peer takes precedence. A group call falls back to the default group
                    // name when its id is not in the loaded groups.
                    val subject = call?.peer ?: group?.let { groupName(it.groupId) }
                    if (subject != null) {
                        callActive = true
                        // The microphone type is claimed only when RECORD_AUDIO is granted.
                        promote(Notifications.activeCall(this@ZalnemexService, subject, isGroup),
                            micGranted(), cameraOn)
                    } else {
                        callActive = false
                        promote(Notifications.ongoing(this@ZalnemexService, connected), false, false)
                    }
                }
        }

        // Incoming 1-to-1 call → notification if the app is in the background, or if the
        // user is currently in another call.
        scope.launch {
            AppCore.incomingCall.collect { call ->
                val inCall = AppCore.activeCall.value != null || AppCore.activeGroupCall.value != null
                // In the foreground with no call running, the in-app screen handles the ring, so
                // any leftover notification is cancelled.
                if (call != null && (!AppCore.appInForeground || inCall)) {
                    val name = AppCore.contactName(call.from)
                    val who = name ?: call.from
                    val title = AppCore.str().incomingCallTitle(who)
                    val tail = if (inCall) AppCore.str().callWaiting
                        else if (call.offer.video) AppCore.str().videoCallTitle else AppCore.str().voiceCallE2EE
                    val detail = if (name != null) "${call.from} · $tail" else tail
                    NotificationManagerCompat.from(this@ZalnemexService)
                        .notifyIfAllowed(2,
                            Notifications.incomingCall(this@ZalnemexService, title, detail, false))
                } else Notifications.cancel(this@ZalnemexService, 2)
            }
        }

        // Incoming group call → notification whenever it rings and the app is not in the
        // foreground.
        scope.launch {
            AppCore.incomingGroupCall.collect { call ->
                if (call != null && !AppCore.appInForeground) {
                    // The group ringing notification has id 3, so it never cancels the 1-to-1 one
                    // (id 2).
                    NotificationManagerCompat.from(this@ZalnemexService)
                        .notifyIfAllowed(3,
                            Notifications.incomingCall(this@ZalnemexService,
                                AppCore.str().groupCall, groupName(call.groupId), true))
                } else Notifications.cancel(this@ZalnemexService, 3)
            }
        }

        // Message notifications raised by AppCore.
        scope.launch {
            AppCore.messageNotifications.collect {
                Notifications.message(this@ZalnemexService, it.convId, it.title, it.preview, it.group)
            }
        }

        // Ring / ringback while an outgoing or incoming call waits for the user. Mirrors the
        // call state so both tones stop automatically once the call connects or is dismissed.
        scope.launch {
            combine(
                AppCore.incomingCall,
                AppCore.incomingGroupCall,
                AppCore.outgoingCall,
                AppCore.activeCall,
                AppCore.activeGroupCall,
            ) { inc, incG, out, active, activeG ->
                when {
                    // An active call outranks a pending one, so a second incoming call during a
                    // call stays quiet. The call-waiting notice still shows it.
                    active != null || activeG != null -> 0   // call running → quiet
                    inc != null || incG != null -> 1         // incoming → ring
                    out != null -> 2                         // outgoing → ringback
                    else -> 0
                }
            }.distinctUntilChanged().collect { phase ->
                when (phase) {
                    // The flag is read from the current value, not from the combined tuple. It
                    // tells the ringer whether the ringing call is a group call.
                    1 -> Ringer.incoming(this@ZalnemexService, AppCore.incomingGroupCall.value != null)
                    2 -> Ringer.ringback()
                    else -> Ringer.stop()
                }
            }
        }
    }

    /// (Re)promote to foreground with the right type; the camera type is only claimed when
    /// its permission is granted. A refused startForeground is logged, not thrown.
    internal fun promote(
        notification: android.app.Notification,
        withMic: Boolean,
        withCamera: Boolean,
    ) {
        // Data sync is always claimed, so the service keeps a foreground type even when the
        // microphone and camera are off.
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        if (withMic) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        // The camera type is added only when the flag is set and the permission is held; the
        // microphone type relies on the caller passing micGranted().
        if (withCamera && cameraGranted()) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        // A refused startForeground is logged rather than rethrown, so one refusal does not end
        // the collector.
        try {
            ServiceCompat.startForeground(
                this, 1, notification, types,
            )
        } catch (t: Throwable) {
            Log.w("zalnemex-svc", "startForeground odmówiony: ${t.message}")
        }
    }

    internal fun micGranted(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    private fun cameraGranted(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Unknown ids resolve to the localised default group name, so this never returns null.
     */
    private fun groupName(groupId: String): String =
        AppCore.groups.value.firstOrNull { it.groupId == groupId }?.name ?: AppCore.str().groupDefaultName

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // The tone is stopped before the scope is cancelled, because cancelling only ends the
        // collectors and does not silence a tone that is already playing.
        Ringer.stop()
        netCallback?.let { cb -> runCatching { connectivity?.unregisterNetworkCallback(cb) } }
        scope.cancel()
        super.onDestroy()
    }

    /** 4-tuple used by combine. */
    private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)

    companion object {
        /** Starts the foreground service. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ZalnemexService::class.java))
        }
    }
}
