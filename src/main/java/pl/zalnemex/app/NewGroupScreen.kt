package pl.zalnemex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** A group name and members picked from the contacts; creates the group and opens it. */
@Composable
fun NewGroupScreen(onBack: () -> Unit, onCreated: (String) -> Unit) {
    val s = AppCore.str()
    val scope = rememberCoroutineScope()
    val contacts by AppCore.contacts.collectAsState()
    var name by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf(setOf<String>()) }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        TextButton(onClick = onBack) { Text(s.backArrow) }
        Text(s.newGroup, style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(name, { name = it }, label = { Text(s.groupName) })
        Text(s.selectMembers)
        if (contacts.isEmpty()) Text(s.noContacts)
        contacts.forEach { p ->
            TextButton(onClick = { picked = if (p in picked) picked - p else picked + p }) {
                Checkbox(p in picked, null)
                Text(AppCore.contactName(p) ?: p)
            }
        }
        TextButton(enabled = name.isNotBlank(), onClick = {
            scope.launch {
                val before = AppCore.groups.value.map { it.groupId }.toSet()
                AppCore.createGroup(name.trim(), picked.toList())
                // The new group is the one that was not there before.
                val g = withTimeoutOrNull(5_000) { AppCore.groups.first { l -> l.any { it.groupId !in before } } }
                    ?.first { it.groupId !in before }
                if (g != null) onCreated(g.groupId) else onBack()
            }
        }) { Text(s.createGroup) }
    }
}
