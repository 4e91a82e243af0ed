/*
 * Draws one subscription list as a selectable row, made of a radio button, the list name cut to
 * one line, and a subtitle. Selecting an unselected row while no switch is running saves the
 * current selectedListId in previousSelectedListId, sets listSwitchRequested, then calls
 * onSelectList with this list's id. Both MutableState holders come from the caller, so these
 * writes are visible outside the row.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zalranix.app.data.SubscriptionListDto

internal class HomeScreenListItem(
    private val selected: Boolean,
    private val state: ZalranixUiState,
    private val onSelectList: (Long) -> Unit,
    private val list: SubscriptionListDto,
    private val previousSelectedListId: MutableState<Long?>,
    private val listSwitchRequested: MutableState<Boolean>,
) {
    @Composable
    internal fun Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = selected,
                onClick = {
                    // Only switch to another list, and never while a switch is still running.
                    if (!selected && !state.listSwitching) {
                        // Captured before onSelectList runs, so it holds the id that was selected
                        // before this switch, or null when state has no selection.
                        previousSelectedListId.value = state.selectedListId
                        listSwitchRequested.value = true
                        // Called last, after both shared states are written.
                        onSelectList(list.id)
                    }
                },
                enabled = !state.listSwitching,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text column the width left after the button and the 8 dp
            // spacer, so long names ellipsize instead of pushing past the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(list.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A selected row shows "Lista atual", and any other row shows its position; for
                // example, position 3 gives "Posição 3".
                Text(
                    if (selected) "Lista atual" else "Posição ${list.position}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
