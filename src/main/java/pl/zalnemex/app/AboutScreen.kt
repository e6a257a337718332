package pl.zalnemex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The app's version and the update check. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val s = AppCore.str()
    val ctx = LocalContext.current
    val version = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" }
    val state by Updater.state.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TextButton(onClick = onBack) { Text(s.backArrow) }
        Text("Zalnemex", style = MaterialTheme.typography.titleLarge)
        Text(s.tagline)
        Text(s.versionBy(version))
        TextButton(onClick = { AppCore.checkForUpdatesManual() }) { Text(s.checkUpdates) }
        when (val st = state) {
            Updater.State.Idle -> {}
            Updater.State.UpToDate -> Text(s.updateUpToDate)
            Updater.State.CheckFailed -> Text(s.updateCheckFailed)
            Updater.State.ViaPlay -> Text(s.updateViaPlay)
            is Updater.State.Downloading -> Text(s.newVersion(st.versionName) + " · " + s.updateDownloading)
            is Updater.State.Failed -> Text(s.errorPrefix(st.message ?: s.downloadFailed))
            is Updater.State.Available -> {
                Text(s.updateAvailable + ": " + s.newVersion(st.versionName))
                Row {
                    TextButton(onClick = { AppCore.downloadUpdate() }) { Text(s.updateNow) }
                    TextButton(onClick = { AppCore.dismissUpdate() }) { Text(s.later) }
                }
            }
        }
    }
}
