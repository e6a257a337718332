package pl.zalnemex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Lazy-list row for an archived conversation. */
@Composable
internal fun LazyItemScope.ArchivedConversationRow(
    wid: String,
    strings: Strings,
    onOpenChat: (String) -> Unit,
    namesRefresh: State<Any?>,
    mutedSet: State<Set<String>>,
) {
    // The contact name is cached until the refresh counter or the id changes.
    // A null contact name falls back to showing the raw id.
    val name = remember(namesRefresh.value, wid) { AppCore.contactName(wid) } ?: wid
    // The row shows as muted when wid is in mutedSet; reading .value here recomposes the row when
    // that set changes.
    ConversationRow(wid, name, strings.archivedLabel, false, wid in mutedSet.value, true, onClick = { onOpenChat(wid) }, wid)
}
