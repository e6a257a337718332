package pl.zalnemex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.zalnemex.protocol.ScanVerdict

/** Safety number, own QR payload and the scanned-payload check for [peer]. */
@Composable
fun VerifyScreen(peer: String, onBack: () -> Unit) {
    val s = AppCore.str()
    val verified by AppCore.verifiedContacts.collectAsState()
    var scanned by remember { mutableStateOf("") }
    var verdict by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        TextButton(onClick = onBack) { Text(s.backArrow) }
        Text(s.verificationTitle, style = MaterialTheme.typography.titleLarge)
        Text(AppCore.contactName(peer) ?: peer)
        Text(if (peer in verified) s.verifiedStatus else s.unverifiedStatus)
        Text(s.verifyInstructions, style = MaterialTheme.typography.bodySmall)
        Text(s.safetyNumber, style = MaterialTheme.typography.titleSmall)
        Text(AppCore.safetyNumber(peer) ?: s.safetyNumberPending)
        AppCore.myQrPayload()?.let { SelectionContainer { Text(it, style = MaterialTheme.typography.bodySmall) } }
        OutlinedTextField(scanned, { scanned = it })
        TextButton(onClick = {
            val o = AppCore.onScanned(scanned.trim(), peer)
            verdict = if (o == null) s.wrongCode else when (o.verdict) {
                ScanVerdict.MATCH -> s.verifiedStatus
                ScanVerdict.MISMATCH -> s.scannedKeyMismatch(o.peer)
                ScanVerdict.WRONG_PERSON -> o.verdict.name
            }
        }) { Text(s.confirm) }
        verdict?.let { Text(it) }
        if (peer in verified) TextButton(onClick = { AppCore.unverify(peer) }) { Text(s.unverifyBtn) }
        else TextButton(onClick = { AppCore.markVerified(peer) }) { Text(s.markVerified) }
    }
}
