/*
 * Shows the text for an empty groups section in small body type, with the theme's outline colour
 * so it reads as secondary.
 */
package pl.zalnemex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NoGroupsItem(s: Strings) {
    Text(
        s.noGroups,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.outline
    )
}
