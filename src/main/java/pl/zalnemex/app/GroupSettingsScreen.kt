package pl.zalnemex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Members, admins, invite code, name, join requests and leaving of the group [groupId]. */
@Composable
fun GroupSettingsScreen(groupId: String, onBack: () -> Unit) {
    val s = AppCore.str()
    val scope = rememberCoroutineScope()
    // Null once the group is gone from the list. Then only the back button and the title render
    // (see below).
    val g = AppCore.groups.collectAsState().value.firstOrNull { it.groupId == groupId }
    val contacts by AppCore.contacts.collectAsState()
    // Only this group's pending join requests are listed.
    val requests = AppCore.pendingJoinRequests.collectAsState().value.filter { it.groupId == groupId }
    // Null until a config exists. Then no row is marked as your own.
    val me = AppCore.config.collectAsState().value?.phone
    // Keyed by the group name, so a rename from elsewhere resets the field.
    var name by remember(g?.name) { mutableStateOf(g?.name ?: "") }
    // The invite code is fetched only on tap, and not before.
    var code by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        TextButton(onClick = onBack) { Text(s.backArrow) }
        Text(s.groupSettings, style = MaterialTheme.typography.titleLarge)
        if (g == null) return@Column
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text(s.groupName) })
            // A blank name is ignored. A valid one is trimmed before renaming.
            TextButton(onClick = { if (name.isNotBlank()) AppCore.renameGroup(groupId, name.trim()) }) { Text(s.changeName) }
        }
        TextButton(onClick = { code = AppCore.groupInviteCode(groupId) }) { Text(s.inviteShareCode) }
        code?.let { SelectionContainer { Text(it) } }
        requests.forEach { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.joinRequestRow(AppCore.contactName(r.from) ?: r.from), Modifier.weight(1f))
                TextButton(onClick = { AppCore.approveJoinRequest(r) }) { Text(s.approve) }
                TextButton(onClick = { AppCore.rejectJoinRequest(r) }) { Text(s.callDecline) }
            }
        }
        Text(s.participants(g.members.size), style = MaterialTheme.typography.titleSmall)
        g.members.forEach { p ->
            val admin = p in g.admins
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text((AppCore.contactName(p) ?: p) + (if (p == me) s.youSuffix else "") + (if (admin) " ★" else ""), Modifier.weight(1f))
                // Your own row gets no admin or remove buttons.
                if (p != me) {
                    TextButton(onClick = { AppCore.setGroupAdmin(groupId, p, !admin) }) { Text(if (admin) "− admin" else "+ admin") }
                    TextButton(onClick = { AppCore.removeGroupMember(groupId, p) }) { Text(s.removeLower) }
                }
            }
        }
        Text(s.addParticipants, style = MaterialTheme.typography.titleSmall)
        // Only contacts who aren't members yet can be added, one per tap.
        val others = contacts.filter { it !in g.members }
        if (others.isEmpty()) Text(s.allContactsInGroup)
        others.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(AppCore.contactName(p) ?: p, Modifier.weight(1f))
                TextButton(onClick = { AppCore.addGroupMembers(groupId, listOf(p)) }) { Text(s.addLower) }
            }
        }
        // Navigates back only after leaveGroup returns.
        TextButton(onClick = { scope.launch { AppCore.leaveGroup(groupId); onBack() } }) { Text(s.leaveGroup) }
    }
}
