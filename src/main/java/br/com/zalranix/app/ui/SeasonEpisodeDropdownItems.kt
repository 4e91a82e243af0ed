/*
 * Builds season entries for a caller-owned dropdown, labeling each with its episode count from the
 * map, and writes both the selection and the menu's open flag back through the two shared
 * MutableStates.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import br.com.zalranix.app.data.SeriesEpisodeEntry
import java.util.SortedMap

// One menu entry per season; clicking it selects the season and closes the menu.
@Composable
internal fun ColumnScope.SeasonEpisodeDropdownItems(
    seasons: List<Int>,
    episodesBySeason: SortedMap<Int, List<SeriesEpisodeEntry>>,
    selectedSeason: MutableState<Int>,
    seasonMenuExpanded: MutableState<Boolean>,
) {
    // Item order follows the seasons list, not the map's sorted keys; a season missing from the
    // map still gets an item, with a count of 0 via orEmpty.
    seasons.forEach { season ->
        val count = episodesBySeason.get(season).orEmpty().size
        // The content also receives selectedSeason, so each label can read the current selection.
        DropdownMenuItem(
            text = { SeasonEpisodeMenuItemContent(season, count, selectedSeason) },
            onClick = {
                selectedSeason.value = season
                seasonMenuExpanded.value = false
            },
        )
    }
}
