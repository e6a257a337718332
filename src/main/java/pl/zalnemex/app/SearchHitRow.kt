/*
 * Draws one search hit as a button with its title over a snippet, then a divider; a click clears
 * the shared query and opens the hit as a group or, by its conversation id, as a chat.
 */
package pl.zalnemex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SearchHitRow(
    h: AppCore.SearchHit,
    onOpenGroup: (AppCore.SearchHit) -> Unit,
    onOpenChat: (String) -> Unit,
    query: MutableState<String>,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Clearing comes before either callback, so both kinds of hit reset the query first.
        TextButton(onClick = { query.value = ""; if (h.isGroup) onOpenGroup(h) else onOpenChat(h.convId) }) {
            Column { Text(h.title); Text(h.snippet, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
        }
        HorizontalDivider()
    }
}
