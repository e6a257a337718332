package pl.zalnemex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's version and the update check, the settings, then what the app does and how it protects you. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Collecting lang makes the screen recompose on a language switch, so str() on the next line
    // returns the new strings.
    val lang by AppCore.lang.collectAsState()
    val s = AppCore.str()
    val ctx = LocalContext.current
    // The package lookup runs once per composition of this screen; a null versionName shows as an
    // empty string.
    val version = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" }
    val state by Updater.state.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { Text(s.backArrow) }
        Text("Zalnemex", style = MaterialTheme.typography.titleLarge)
        Text(s.tagline)
        Text(s.versionBy(version))
        TextButton(onClick = { AppCore.checkForUpdatesManual() }) { Text(s.checkUpdates) }
        // State is bound to st because a delegated property can't be smart-cast, and the
        // is-branches below need the subtype's fields.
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
        Heading(s.settingsSection)
        Heading(s.settingsLanguageSection)
        Text(s.settingsLanguageLabel)
        Row {
            // Each language button is shown as on only while it matches lang.
            OnOffButton(s.languagePolish, lang == Lang.PL) { AppCore.setLang(Lang.PL) }
            OnOffButton(s.languageEnglish, lang == Lang.EN) { AppCore.setLang(Lang.EN) }
        }
        PrivacySettings(s)
        BackupSettings(s)
        SoundSettings(s)
        BatterySetting(s)
        Heading(s.featuresSection); Text(s.featuresBody)
        Heading(s.e2eSection); Text(s.e2eBody)
        Heading(s.pqSection); Text(s.pqSubtitle, style = MaterialTheme.typography.bodySmall); Text(s.pqBody); Text(s.ratchetBody)
        Heading(s.messagesSection); Text(s.messagesBody)
        Heading(s.voiceVideoSection); Text(s.voiceVideoBody)
        Heading(s.verifySection); Text(s.verifyBody)
        Heading(s.identitySection); Text(s.identityBody)
        Heading(s.atRestSection); Text(s.atRestBody)
        Heading(s.serverSection); Text(s.serverBody)
        Text(s.noDataCollection, Modifier.padding(top = 16.dp))
    }
}

@Composable
private fun Heading(t: String) = Text(t, Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium)

/** A setting's title and description with its switch; a click on the row flips it. */
@Composable
private fun SettingSwitch(title: String, desc: String, on: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // The whole row is the click target, so tapping the text flips the setting as well.
    Row(Modifier.fillMaxWidth().toggleable(on, enabled = enabled, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(desc, style = MaterialTheme.typography.bodySmall)
        }
        // With a null onCheckedChange the row's toggleable is the only handler, so one tap fires
        // onChange once.
        Switch(on, null, enabled = enabled)
    }
}

/** The switches, the lock's grace time and the registration lock. */
@Composable
private fun PrivacySettings(s: Strings) {
    val receipts by AppCore.sendReadReceipts.collectAsState()
    val presence by AppCore.sharePresence.collectAsState()
    val secure by AppCore.screenSecure.collectAsState()
    val appLock by AppCore.appLockEnabled.collectAsState()
    val grace by AppCore.lockGraceMinutes.collectAsState()
    val callHistory by AppCore.saveCallHistory.collectAsState()
    val regLock by AppCore.regLockEnabled.collectAsState()
    // The PIN lives only in this composition and is emptied once it has been handed to setRegLock.
    var pin by remember { mutableStateOf("") }
    SettingSwitch(s.readReceiptsTitle, s.readReceiptsDesc, receipts, onChange = AppCore::setSendReadReceipts)
    SettingSwitch(s.showStatusTitle, s.showStatusDesc, presence, onChange = AppCore::setSharePresence)
    SettingSwitch(s.screenProtectionTitle, s.screenProtectionDesc, secure, onChange = AppCore::setScreenSecure)
    SettingSwitch(s.appLockTitle, s.appLockDesc, appLock, onChange = AppCore::setAppLock)
    Text(s.lockAfterBackground)
    Text(s.lockAfterBackgroundDesc, style = MaterialTheme.typography.bodySmall)
    // 0 to 60 minutes, its ends labelled.
    Slider(grace.toFloat(), { AppCore.setLockGraceMinutes(it.roundToInt()) }, valueRange = 0f..60f)
    Row {
        Text(s.lockGraceImmediate, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Text(s.lockGrace1hour, style = MaterialTheme.typography.bodySmall)
    }
    SettingSwitch(s.callHistoryTitle, s.callHistoryDesc, callHistory, onChange = AppCore::setSaveCallHistory)
    // The switch shows the lock and turns it off; a PIN turns it on.
    SettingSwitch(s.regLockTitle, s.regLockDesc, regLock, enabled = regLock) { AppCore.disableRegLock() }
    OutlinedTextField(pin, { pin = it }, label = { Text(s.pinMin4) }, singleLine = true)
    // Enabled from 4 characters; the field is cleared right after, so the PIN does not stay on
    // screen.
    TextButton(onClick = { AppCore.setRegLock(pin); pin = "" }, enabled = pin.length >= 4) { Text(s.setRegLockPin) }
    Text(s.regLockPinInfo, style = MaterialTheme.typography.bodySmall)
}

/** A password dialog's [title], [info] and what its OK does with the password. */
internal class Ask(val title: String, val info: String?, val onOk: (CharArray) -> Unit)

/** Asks for the backup password of [ask] (at least 6 characters). */
@Composable
internal fun PasswordDialog(ask: Ask, onClose: () -> Unit) {
    val s = AppCore.str()
    /**
     * The password is kept only in this dialog and goes to onOk as a CharArray.
     */
    var pw by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(ask.title) },
        text = {
            Column {
                // The info line is optional; a null info shows just the field.
                ask.info?.let { Text(it) }
                // The OK button stays disabled below 6 characters.
                OutlinedTextField(pw, { pw = it }, label = { Text(s.passwordMin6) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
            }
        },
        confirmButton = { TextButton(onClick = { onClose(); ask.onOk(pw.toCharArray()) }, enabled = pw.length >= 6) { Text(s.ok) } },
        dismissButton = { TextButton(onClick = onClose) { Text(s.cancel) } },
    )
}

/** The bytes of the file at [uri]; null when it can't be read. */
internal fun readUri(ctx: Context, uri: Uri): ByteArray? =
    runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()

/** Identity and chat backups (password, then the file picker) and clearing all history. */
@Composable
private fun BackupSettings(s: Strings) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var ask by remember { mutableStateOf<Ask?>(null) }
    var clearing by remember { mutableStateOf(false) }
    // The backup waiting for its file, and the text shown once it is written.
    var saving by remember { mutableStateOf<Pair<ByteArray, String>?>(null) }
    // CreateDocument returns only the chosen uri, so the bytes wait in saving until this callback
    // runs.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val (bytes, done) = saving ?: return@rememberLauncherForActivityResult
        // Cleared before the write, so a cancelled picker (null uri) drops the backup and a later
        // pick can't write it again.
        saving = null
        if (uri != null) scope.launch(Dispatchers.IO) {
            AppCore.alert.value = try {
                // A null output stream throws here and is reported through the catch like any
                // other write error.
                ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                done
            } catch (e: Exception) {
                s.saveFailed(e.message)
            }
        }
    }
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            // The file is read on IO; a read error or a null stream gives null.
            val blob = readUri(ctx, uri)
            if (blob == null) AppCore.alert.value = s.fileReadFailed
            else ask = Ask(s.chatBackupPassword, s.chatBackupMergeInfo) { pw ->
                scope.launch(Dispatchers.IO) {
                    // A false result means the password or the file did not fit, and both give the
                    // same alert.
                    AppCore.alert.value = if (AppCore.importHistory(blob, pw)) s.chatsRestored else s.wrongPasswordOrFile
                }
            }
        }
    }
    /** Makes the backup with [make], then lets the user pick where [name] goes; [none] when there is nothing. */
    fun export(name: String, none: String, done: String, make: (CharArray) -> ByteArray?): (CharArray) -> Unit = { pw ->
        scope.launch {
            // Only the backup is built on IO; saving and the picker launch run back on the
            // composition's scope.
            val bytes = withContext(Dispatchers.IO) { make(pw) }
            // A null backup means there was nothing to export, so no picker opens.
            if (bytes == null) AppCore.alert.value = none
            else {
                // Set before launching, so the result callback finds the bytes and the text to
                // show once they are written.
                saving = bytes to done
                // Called before each outside picker this file opens.
                AppCore.suppressLockOnce()
                // The name is only the suggested file name; the user may change it in the picker.
                save.launch(name)
            }
        }
    }
    TextButton(onClick = {
        ask = Ask(s.identityBackupPassword, s.identityBackupWarn,
            export("zalnemex-identity.bak", s.noIdentityToExport, s.identitySaved, AppCore::exportIdentity))
    }) { Text(s.exportIdentity) }
    TextButton(onClick = {
        ask = Ask(s.chatBackupPassword, s.chatBackupWarn,
            export("zalnemex-chats.bak", s.noHistoryToExport, s.historySaved, AppCore::exportHistory))
    }) { Text(s.exportChats) }
    // Any MIME type is accepted; importHistory decides whether the chosen file is a backup.
    TextButton(onClick = { AppCore.suppressLockOnce(); open.launch(arrayOf("*/*")) }) { Text(s.restoreChatsFromBackup) }
    TextButton(onClick = { clearing = true }) { Text(s.clearAllHistoryBtn) }
    // Closing the dialog, by OK or by cancel, clears ask.
    ask?.let { PasswordDialog(it) { ask = null } }
    if (clearing) AlertDialog(
        onDismissRequest = { clearing = false },
        title = { Text(s.clearAllHistoryTitle) },
        text = { Text(s.clearAllHistoryWarn) },
        confirmButton = { TextButton(onClick = { clearing = false; AppCore.clearAllHistory() }) { Text(s.yes) } },
        dismissButton = { TextButton(onClick = { clearing = false }) { Text(s.cancel) } },
    )
}

/** The message channels' system settings and the call ringtones. */
@Composable
private fun SoundSettings(s: Strings) {
    val ctx = LocalContext.current
    var group by remember { mutableStateOf(false) }
    // The picker's result does not say which ringtone it was for, so group holds the choice made
    // when it was opened.
    val pickRingtone = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            val uri = r.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
            // A null uri is stored as null.
            AppCore.setCallRingtone(group, uri?.toString())
            AppCore.alert.value = s.ringtoneSet
        }
    }
    // Opening the channel settings can throw when no activity handles the intent; that failure
    // shows an alert.
    fun channel(id: String) = runCatching {
        ctx.startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName).putExtra(Settings.EXTRA_CHANNEL_ID, id))
    }.onFailure { AppCore.alert.value = s.channelSettingsFailed }
    fun ringtone(forGroup: Boolean) {
        // Set before the launch, so the result callback applies the ringtone to the right kind of
        // call.
        group = forGroup
        AppCore.suppressLockOnce()
        pickRingtone.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false) // no ringtone means the default one
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, AppCore.callRingtone(forGroup)?.let(Uri::parse)))
    }
    Heading(s.soundsSection)
    Text(s.soundsBody)
    TextButton(onClick = { channel(Notifications.CH_MESSAGES) }) { Text(s.soundMsgPeople) }
    TextButton(onClick = { channel(Notifications.CH_MESSAGES_GROUP) }) { Text(s.soundMsgGroups) }
    TextButton(onClick = { ringtone(false) }) { Text(s.ringtonePeople) }
    TextButton(onClick = { ringtone(true) }) { Text(s.ringtoneGroups) }
}

/** Whether the battery optimization spares the app (checked again on each return), else the way to exempt it. */
@Composable
private fun BatterySetting(s: Strings) {
    val ctx = LocalContext.current
    // Read once when first composed; the resume effect below keeps it current.
    var unrestricted by remember { mutableStateOf(AppCore.isBatteryUnrestricted()) }
    // Each resume reads it again, so returning from the system's exemption screen updates the
    // text.
    LifecycleResumeEffect(Unit) {
        unrestricted = AppCore.isBatteryUnrestricted()
        // There is nothing to undo on pause.
        onPauseOrDispose {}
    }
    Heading(s.batterySection)
    if (unrestricted) Text(s.batteryOk)
    else {
        Text(s.batteryWarn)
        TextButton(onClick = { AppCore.requestBatteryExemption(ctx) }) { Text(s.batteryDisableBtn) }
    }
}
