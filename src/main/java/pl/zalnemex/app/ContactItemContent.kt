/*
 * Renders one contact's entry in a lazy list: a button that starts a chat with the number n, an
 * optional badge when n is in the registered set, and a divider under the row. The set is read
 * from a State, so the badge appears or disappears as that set changes.
 */
package pl.zalnemex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ContactItemContent(
    n: String, s: Strings, registered: State<Set<String>>, startChat: (String) -> Unit
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the button all width the badge leaves free, so the badge always sits at
        // the row's end.
        TextButton(
            onClick = { startChat(n) },
            modifier = Modifier.weight(1f)
        ) {
            Text(ContactJoinLabel(s, n))
        }
        // Exact string match, so an empty set shows no badge.
        if (n in registered.value) {
            Text(
                "\u2713 Szept", style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold, color = Color(0xFF25D366),
                modifier = Modifier.padding(end = 8.dp)
            )
        }
    }
    // Emitted after the Row, so each contact item ends with its own separator.
    HorizontalDivider()
}

/** Label of a contact's chat button. */
internal fun ContactJoinLabel(s: Strings, n: String): String = s.writeTo(n)
