/*
 * The label of one season in the season menu: its number and episode count, marked when chosen.
 */
package br.com.zalranix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun SeasonEpisodeMenuItemContent(season: Int, count: Int, selectedSeason: MutableState<Int>) {
    val selected = selectedSeason.value == season
    Text(
        (if (selected) "✓ " else "") + "Temporada $season ($count)",
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}
