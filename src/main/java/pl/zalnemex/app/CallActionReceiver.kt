package pl.zalnemex.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Notification actions for 1:1 and group calls (accept / hang up / reject).
 * Each action calls straight into `AppCore` on the broadcast thread; accepting
 * first checks for the microphone permission.
 */
class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, including a null one, falls through and is ignored.
        when (intent.action) {
            ACCEPT       -> ifMicOrOpen(context) { AppCore.acceptCall(true) }
            // Hang-up and reject need no permission check, so they run directly.
            HANGUP       -> AppCore.endCall()
            REJECT       -> AppCore.rejectCall()
            ACCEPT_GROUP -> ifMicOrOpen(context) { AppCore.acceptGroupCall() }
            HANGUP_GROUP -> AppCore.endGroupCall()
            REJECT_GROUP -> AppCore.rejectGroupCall()
        }
    }

    /**
     * Runs [granted] when the microphone permission is held; otherwise brings
     * the app to the front instead.
     */
    private fun ifMicOrOpen(context: Context, granted: () -> Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            granted()
        } else {
            // Without the permission the call is never accepted here; the app is opened instead.
            // NEW_TASK is needed because a receiver context is not an activity.
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    companion object {
        const val ACCEPT = "pl.zalnemex.ACCEPT"
        const val HANGUP = "pl.zalnemex.HANGUP"
        const val REJECT = "pl.zalnemex.REJECT"

        /** Group-call actions. */
        const val ACCEPT_GROUP = "pl.zalnemex.ACCEPT_GROUP"
        const val HANGUP_GROUP = "pl.zalnemex.HANGUP_GROUP"
        const val REJECT_GROUP = "pl.zalnemex.REJECT_GROUP"
    }
}
