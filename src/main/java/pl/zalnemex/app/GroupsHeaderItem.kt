/*
 * Builds the header row of the groups section: a title that takes the free width, then buttons to
 * join by code and to create a group. The join button only sets the shared flag, so whatever reads
 * that state must show the join dialog and clear the flag again. The create button passes taps
 * straight to onNewGroup.
 */
package pl.zalnemex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.GroupsHeaderItem(
    s: Strings, onNewGroup: () -> Unit, showJoinByCode: MutableState<Boolean>
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) stretches the title so both buttons are pushed to the row's right edge.
        Text(
            s.groups,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f)
        )
        TextButton(
            onClick = { showJoinByCode.value = true }
        ) {
            Text(s.joinByCodeShort)
        }
        TextButton(
            onClick = onNewGroup
        ) {
            Text(s.newGroupShort)
        }
    }
}
