package pl.zalnemex.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Registration: phone → code ("sms" or "invite" mode) → the registration-lock PIN when the account has one; or an
 * identity backup restored (file and its password).
 */
@Composable
internal fun RegistrationGate() {
    val s = AppCore.str()
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var ask by remember { mutableStateOf<Ask?>(null) }
    val ctx = LocalContext.current
    // busy disables the buttons while a step runs. The error is cleared on each try.
    fun attempt(step: suspend () -> Unit) {
        busy = true; error = null
        scope.launch(Dispatchers.IO) {
            try {
                step()
            } catch (e: AppCore.RegLockRequiredException) {
                // A second demand for the lock means the PIN was wrong.
                if (pin != null) error = s.wrongRegLockPin else pin = ""
            } catch (e: Exception) {
                // With no exception message, its string form is shown instead.
                error = s.errorPrefix(e.message ?: e.toString())
            }
            // busy is reset after both success and a caught failure.
            busy = false
        }
    }
    // Two steps run here. Reading the file is one attempt, and the password dialog then runs a
    // second attempt for the import.
    val openBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) attempt {
            val blob = readUri(ctx, uri)
            // An unreadable file stops here without asking for a password.
            if (blob == null) error = s.fileReadFailed
            else ask = Ask(s.identityBackupPassword, null) { pw ->
                // A restored account is saved as registered: the home screen follows.
                attempt { if (!AppCore.importIdentity(blob, pw)) error = s.wrongPasswordOrFile }
            }
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        when {
            mode == null -> {
                Text(s.enterPhonePrompt)
                OutlinedTextField(phone, { phone = it }, label = { Text(s.yourPhoneNumber) }, singleLine = true)
                // The normalized phone is kept for later screens. A non-null mode moves to the
                // code screen. On failure, mode stays null and the phone screen remains.
                TextButton(onClick = { attempt { phone = AppCore.normalizePhone(phone); mode = AppCore.beginRegistration(phone) } }, enabled = !busy) {
                    Text(s.register)
                }
                TextButton(onClick = { AppCore.suppressLockOnce(); openBackup.launch(arrayOf("*/*")) }, enabled = !busy) {
                    Text(s.restoreFromIdentityBackup)
                }
            }
            // pin stays null until the server first demands the lock. After that the PIN screen
            // replaces the code screen.
            pin == null -> {
                // Any mode other than "invite" is treated as SMS.
                Text(if (mode == "invite") s.enterInviteCode else s.otpSentTo(phone))
                OutlinedTextField(code, { code = it }, label = { Text(if (mode == "invite") s.inviteCodeLabel else s.smsCode6) }, singleLine = true)
                TextButton(onClick = { attempt { AppCore.confirmRegistration(code.trim()) } }, enabled = !busy) { Text(s.confirm) }
            }
            else -> {
                Text(s.regLockPinTitle, style = MaterialTheme.typography.titleMedium)
                Text(s.regLockPinPrompt)
                // This branch is reached only with pin non-null, starting from an empty field.
                OutlinedTextField(pin!!, { pin = it }, label = { Text(s.pinMin4) }, singleLine = true)
                // The same code as before is sent again, now together with the PIN.
                TextButton(onClick = { attempt { AppCore.confirmRegistrationWithPin(code.trim(), pin!!) } }, enabled = !busy) { Text(s.confirm) }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // Closing the dialog clears ask, so it is not shown again.
    ask?.let { PasswordDialog(it) { ask = null } }
}

/** The lock gate: asks for the unlock prompt on show and on tap. */
@Composable
internal fun UnlockGate() {
    val s = AppCore.str()
    // Keyed on Unit, so the prompt is asked for once when the gate appears. The button asks again.
    LaunchedEffect(Unit) { AppCore.requestUnlock() }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(s.appLocked, style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = { AppCore.requestUnlock() }) { Text(s.unlock) }
    }
}
