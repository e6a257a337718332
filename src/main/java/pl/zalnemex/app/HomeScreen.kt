package pl.zalnemex.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The home list: header and search; with a query its hits and phone-book matches, otherwise the groups,
 * the conversations and the archived ones.
 */
@Composable
internal fun HomeScreen(onOpenChat: (String) -> Unit, onOpenGroup: (String) -> Unit, onNewGroup: () -> Unit, onAbout: () -> Unit) {
    val s = AppCore.str()
    // Held as State objects because the search row and the groups header write to them.
    val query = remember { mutableStateOf("") }
    val showJoinByCode = remember { mutableStateOf(false) }
    var showArchived by remember { mutableStateOf(false) }
    val connected by AppCore.connected.collectAsState()
    val messages by AppCore.messages.collectAsState()
    val groupMessages by AppCore.groupMessages.collectAsState()
    val contacts by AppCore.contacts.collectAsState()
    val groups by AppCore.groups.collectAsState()
    val pinned by AppCore.pinned.collectAsState()
    val archived by AppCore.archived.collectAsState()
    val mutedSet = AppCore.muted.collectAsState()
    val namesRefresh = AppCore.contactNamesRefresh.collectAsState()
    val registered = AppCore.registeredNumbers.collectAsState()
    // Read so that the unread marks follow markConversationOpened.
    AppCore.lastOpened.collectAsState().value
    val q = query.value.trim()
    // The search is re-run when the query or either message map changes.
    val hits = remember(q, messages, groupMessages) { AppCore.search(q) }
    // A typed number can be messaged even when the phone book doesn't hold it.
    val typed = AppCore.normalizePhone(q).takeIf { n -> n.length >= 8 && q.all { it.isDigit() || it in "+ -()" } }
    val book = remember(q, namesRefresh.value) {
        (AppCore.searchPhoneBook(q) + listOfNotNull(typed?.let { AppCore.PhoneContact(it, it) })).distinctBy { it.number }
    }
    // Registration is re-checked whenever the match list changes.
    LaunchedEffect(book) { AppCore.checkRegistered(book.map { it.number }) }
    // The chat opens only if adding made the number a contact. Otherwise the query stays.
    val startChat: (String) -> Unit = { n ->
        AppCore.addContact(n)
        if (n in AppCore.contacts.value) { query.value = ""; onOpenChat(n) }
    }
    // A conversation without messages counts as time 0 and sorts last.
    val last = { id: String -> messages[id]?.lastOrNull()?.at ?: 0L }
    // Contacts and anyone with messages, deduplicated and newest first, then split into archived
    // and the rest.
    val (archivedIds, chatIds) = (contacts + messages.keys).distinct().sortedByDescending(last).partition { it in archived }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onAbout) { Text("Zalnemex", style = MaterialTheme.typography.titleLarge) }
                Text(if (connected) s.connectionOnline else s.connectionConnecting, style = MaterialTheme.typography.labelMedium)
            }
            Text(s.homeSubtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            OutlinedTextField(
                query.value, { query.value = it }, Modifier.fillMaxWidth().padding(vertical = 8.dp),
                placeholder = { Text(s.searchHint) }, singleLine = true,
            )
        }
        if (q.isNotEmpty()) {
            // A group hit opens the group. Other hits go through onOpenChat.
            items(hits) { h -> SearchHitRow(h, { onOpenGroup(it.convId) }, onOpenChat, query) }
            if (book.isNotEmpty()) item { Text(s.fromPhoneBook, style = MaterialTheme.typography.titleSmall) }
            items(book.sortedRegisteredFirst(registered)) { c ->
                // The phone book's name above its number (a typed number has none).
                Column {
                    if (c.name != c.number) Text(c.name, style = MaterialTheme.typography.bodyLarge)
                    ContactItemContent(c.number, s, registered, startChat)
                }
            }
            // "No results" shows only when both the hits and the phone book are empty.
            if (hits.isEmpty() && book.isEmpty()) item { Text(s.noResults) }
        } else {
            item { GroupsHeaderItem(s, onNewGroup, showJoinByCode) }
            if (groups.isEmpty()) item { NoGroupsItem(s) }
            // The sort is stable, so pinned groups come first and the rest keep their order.
            items(groups.sortedByDescending { it.groupId in pinned }) { g ->
                val m = groupMessages[g.groupId]?.lastOrNull()
                ConversationRow(
                    g.groupId, g.name, lastMessagePreview(s, m, false), g.groupId in pinned, g.groupId in mutedSet.value, false,
                    { onOpenGroup(g.groupId) }, null, AppCore.hasUnread(g.groupId, m),
                )
            }
            item { Text(s.contacts, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp)) }
            // Stable sort: pinned chats go first, and each part stays newest first.
            items(chatIds.sortedByDescending { it in pinned }) { id ->
                val name = remember(namesRefresh.value, id) { AppCore.contactName(id) } ?: id
                val m = messages[id]?.lastOrNull()
                ConversationRow(
                    id, name, lastMessagePreview(s, m, true), id in pinned, id in mutedSet.value, false,
                    { onOpenChat(id) }, id, AppCore.hasUnread(id, m),
                )
            }
            if (archivedIds.isNotEmpty()) item {
                TextButton(onClick = { showArchived = !showArchived }) {
                    Text(s.archiveLabel(archivedIds.size, if (showArchived) "▲" else "▼"))
                }
            }
            if (showArchived) items(archivedIds) { wid -> ArchivedConversationRow(wid, s, onOpenChat, namesRefresh, mutedSet) }
        }
    }

    if (showJoinByCode.value) {
        // Remembered only while the dialog shows, so reopening starts with an empty code.
        var code by remember { mutableStateOf("") }
        var invalid by remember { mutableStateOf(false) }
        val close = { showJoinByCode.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(s.joinGroup) },
            text = {
                Column {
                    Text(s.joinByCodeInfo)
                    OutlinedTextField(code, { code = it; invalid = false }, placeholder = { Text(s.inviteCodePlaceholder) })
                    if (invalid) Text(s.invalidInviteCode, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = { TextButton(onClick = { if (AppCore.joinGroupByCode(code.trim())) close() else invalid = true }) { Text(s.sendRequest) } },
            dismissButton = { TextButton(onClick = close) { Text(s.cancel) } },
        )
    }
}

/** The last message of a conversation as one line; [mine] adds the "You: " prefix (group texts already carry it). */
private fun lastMessagePreview(s: Strings, m: ChatMsg?, mine: Boolean): String = when {
    // Precedence: no message, then deleted, then call, then attachment or text.
    m == null -> s.noMessages
    m.deleted -> s.messageDeleted
    m.call != null -> m.call.label()
    else -> (if (mine && m.fromMe) s.youPrefix else "") + (m.attachment?.let { AppCore.attachLabel(it) } ?: m.text)
}

/**
 * One conversation of the home list: a tap opens it, a long press offers pin, mute and archive in a dialog.
 * [peer] is the contact whose presence is shown (null for a group, which can't be archived).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConversationRow(
    convId: String,
    name: String,
    preview: String,
    pinned: Boolean,
    muted: Boolean,
    archived: Boolean,
    onClick: () -> Unit,
    peer: String?,
    unread: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val s = AppCore.str()
    val presence by AppCore.presence.collectAsState()
    var menu by remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth().combinedClickable(onLongClick = { menu = true }, onClick = onClick).padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                (if (pinned) "📌 " else "") + name + (if (muted) " 🔇" else ""),
                fontWeight = if (unread) FontWeight.Bold else null, modifier = Modifier.weight(1f),
            )
            // Presence shows only for a peer, and only the "online" and "busy" states.
            when (peer?.let { presence[it]?.state }) {
                "online" -> s.presenceOnline
                "busy" -> s.presenceBusy
                else -> null
            }?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary) }
        }
        Text(preview, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline, maxLines = 1)
    }
    HorizontalDivider()
    if (menu) {
        AlertDialog(
            onDismissRequest = { menu = false },
            title = { Text(name) },
            text = {
                Column {
                    // The dialog closes before each action runs.
                    TextButton(onClick = { menu = false; AppCore.togglePin(convId) }) { Text(if (pinned) s.unpin else s.pin) }
                    TextButton(onClick = { menu = false; AppCore.toggleMute(convId) }) { Text(if (muted) s.unmuteNotifications else s.muteConv) }
                    // Only 1:1 conversations (with a peer) can be archived.
                    if (peer != null) {
                        TextButton(onClick = { menu = false; AppCore.toggleArchive(convId) }) { Text(if (archived) s.unarchive else s.archive) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { menu = false }) { Text(s.cancel) } },
        )
    }
}
