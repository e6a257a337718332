/*
 * Handles status broadcasts from PackageInstaller. When the status needs user action, it launches
 * the system confirmation intent it received. On success it tells Updater, relaunches the app and
 * posts the update notification. On any other status it passes the message to Updater, and if the
 * message mentions verification it hands the APK to Updater.openApk.
 */
package pl.zalnemex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Odbiera wynik instalacji APK z PackageInstallera.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status extra counts as a failure and takes the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.apply {
                    // NEW_TASK is needed because the activity is started from a receiver context,
                    // not from an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }?.let { context.startActivity(it) }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Updater.onInstallSucceeded()
                // runCatching keeps a failed relaunch from skipping the notification below.
                runCatching {
                    context.packageManager.getLaunchIntentForPackage(context.packageName)
                        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ?.let { context.startActivity(it) }
                }
                Notifications.updated(context)
            }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Updater.onInstallFailed(msg)
                // Błąd weryfikacji: otwieramy APK w instalatorze systemowym.
                if (msg != null && msg.contains("VERIFICATION", ignoreCase = true)) {
                    Updater.openApk(context)
                }
            }
        }
    }
}
