/*
 * The MOVIES and SERIES tabs: the inline catalog player, the section search, and either the
 * categories with their counts, the entries of a category, or a series' episodes by season.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import br.com.zalranix.app.data.CatalogEntry
import br.com.zalranix.app.data.CatalogSection
import br.com.zalranix.app.data.PlayerItem
import br.com.zalranix.app.data.SeriesEpisodeEntry
import br.com.zalranix.app.data.XtreamCategory

@Composable
internal fun CatalogSectionTab(
    state: ZalranixUiState,
    returnPositionMs: Long,
    fullscreenUrl: MutableState<String?>,
    onCatalogFullscreenStart: (Long) -> Unit,
    onSelectCategory: (XtreamCategory) -> Unit,
    onSelectEntry: (CatalogEntry) -> Unit,
    onPlayEpisode: (SeriesEpisodeEntry) -> Unit,
    onOpenFullscreen: () -> Unit,
    onBack: () -> Unit,
    playerActions: @Composable ColumnScope.(PlayerItem, ExoPlayer) -> Unit = { _, _ -> },
) {
    val movies = state.section == CatalogSection.MOVIES
    val query = remember(state.section) { mutableStateOf("") }
    val episodesBySeason = state.seriesEpisodes.groupBy { it.season.toIntOrNull() ?: 0 }.toSortedMap()
    val seasons = episodesBySeason.keys.toList()
    val selectedSeason = remember(state.selectedSeries) { mutableStateOf(1) }
    val seasonMenuExpanded = remember { mutableStateOf(false) }
    // Episodes arrive after the series opens, so the first season is chosen once they do.
    LaunchedEffect(seasons) {
        if (selectedSeason.value !in seasons && seasons.isNotEmpty()) selectedSeason.value = seasons.first()
    }
    Column(Modifier.fillMaxSize()) {
        state.inlineCatalogPlayerItem?.let { item ->
            // Back from full screen, the same item goes on where full screen left it.
            InlinePlayer(item, if (item.url == fullscreenUrl.value) returnPositionMs else 0L) { player ->
                TextButton(onClick = {
                    fullscreenUrl.value = item.url
                    onCatalogFullscreenStart(player.currentPosition)
                    onOpenFullscreen()
                }) { Text("Tela cheia") }
                playerActions(item, player)
            }
        }
        SectionSearchField(query, if (movies) "Buscar filme" else "Buscar série")
        LazyColumn(Modifier.weight(1f)) {
            val series = state.selectedSeries
            if (query.value.isNotBlank()) {
                searchResultItems(state, query.value, onSelectEntry)
            } else if (series != null) {
                item {
                    BackHeader(series.title, onBack)
                    Box(Modifier.padding(horizontal = 12.dp)) {
                        TextButton(onClick = { seasonMenuExpanded.value = true }) { Text("Temporada ${selectedSeason.value} ▾") }
                        DropdownMenu(expanded = seasonMenuExpanded.value, onDismissRequest = { seasonMenuExpanded.value = false }) {
                            SeasonEpisodeDropdownItems(seasons, episodesBySeason, selectedSeason, seasonMenuExpanded)
                        }
                    }
                }
                val episodes = episodesBySeason[selectedSeason.value].orEmpty()
                items(
                    episodes.size,
                    key = CompactEpisodeListKey({ it.streamId }, episodes),
                    contentType = CompactEpisodeListContentType(CompactEpisodeListNoContentType, episodes),
                ) { index ->
                    val episode = episodes[index]
                    val onClick = remember(onPlayEpisode, episode) { CompactEpisodeListClick(onPlayEpisode, episode) }
                    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp)) {
                        Text(episode.title, fontWeight = FontWeight.SemiBold)
                        episode.subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                }
            } else if (state.selectedCategory != null) {
                item { BackHeader(state.selectedCategory.categoryName ?: "Categoria", onBack) }
                if (state.entries.isEmpty() && !state.contentLoading) item { Text("Nada nesta categoria.", Modifier.padding(12.dp)) }
                items(state.entries, key = { it.id }) { entry -> EntryRow(entry, onClick = { onSelectEntry(entry) }) }
            } else {
                val row = CompactCategoryListItemContent(
                    items = state.categories,
                    onCategory = onSelectCategory,
                    accent = if (movies) Color(0xFFA78BFA) else Color(0xFF2DD4BF),
                    categoryCounts = state.liveCategoryCounts,
                    symbol = if (movies) "F" else "S",
                )
                state.liveTotalCount?.let { total ->
                    item { Text("$total títulos", Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                items(state.categories.size, key = { state.categories[it].categoryId ?: "#$it" }) { index -> row(this, index) }
            }
        }
    }
}
