/*
 * The LIVE tab: the inline live player with its actions, the channel picker, the section search,
 * and either the playing channel's guide, the category list (favorites first) or the channels of a
 * category or the favorites, each with its favorite star.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.exoplayer.ExoPlayer
import br.com.zalranix.app.data.CatalogEntry
import br.com.zalranix.app.data.PlayerItem
import br.com.zalranix.app.data.XtreamCategory

@Composable
internal fun LiveTab(
    state: ZalranixUiState,
    onSelectCategory: (XtreamCategory) -> Unit,
    onOpenFavorites: () -> Unit,
    onToggleFavorite: (CatalogEntry) -> Unit,
    onSelectChannel: (CatalogEntry) -> Unit,
    onOpenFullscreen: () -> Unit,
    onBack: () -> Unit,
    playerActions: @Composable ColumnScope.(PlayerItem, ExoPlayer) -> Unit = { _, _ -> },
    guideOpen: MutableState<Boolean>,
    guide: LazyListScope.() -> Unit = {},
) {
    var pickerOpen by remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val favoriteCount = state.favoriteChannelIds.size
    Column(Modifier.fillMaxSize()) {
        state.inlineLivePlayerItem?.let { item ->
            InlinePlayer(item, 0L) { player ->
                Row {
                    TextButton(onClick = onOpenFullscreen) { Text("Tela cheia") }
                    TextButton(onClick = { pickerOpen = true }) { Text("Trocar canal") }
                    TextButton(onClick = { guideOpen.value = !guideOpen.value }) { Text(if (guideOpen.value) "Canais" else "Guia") }
                }
                playerActions(item, player)
            }
        }
        SectionSearchField(query, "Buscar canal")
        LazyColumn(Modifier.weight(1f)) {
            if (guideOpen.value && state.inlineLivePlayerItem != null) {
                guide()
            } else if (query.value.isNotBlank()) {
                searchResultItems(state, query.value, onSelectChannel)
            } else if (state.showFavorites || state.selectedCategory != null) {
                item {
                    BackHeader(if (state.showFavorites) "Favoritos" else state.selectedCategory?.categoryName ?: "Categoria", onBack)
                    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp)) {
                        item { with(HorizontalCategoryItemContent(onOpenFavorites, favoriteCount)) { Content() } }
                        items(state.categories, key = { it.categoryId ?: "" }) { category ->
                            FilterChip(
                                selected = category == state.selectedCategory,
                                onClick = LiveCategoryClickAction(onSelectCategory, category),
                                label = { Text(category.categoryName ?: "Categoria") },
                                modifier = Modifier.padding(start = 6.dp),
                            )
                        }
                    }
                }
                val channels = if (state.showFavorites) {
                    state.searchResults.filter { it.id.toString() in state.favoriteChannelIds }
                } else {
                    state.entries
                }
                if (channels.isEmpty() && !state.contentLoading) {
                    item { Text(if (state.showFavorites) "Nenhum canal favorito." else "Nenhum canal.", Modifier.padding(12.dp)) }
                }
                items(channels.size, key = LiveChannelListKey({ it.id }, channels), contentType = LiveChannelListNoContentType) { index ->
                    val channel = channels[index]
                    val favorite = channel.id.toString() in state.favoriteChannelIds
                    EntryRow(channel, onClick = LiveChannelClickAction(onSelectChannel, channel)) {
                        TextButton(
                            onClick = { onToggleFavorite(channel) },
                            modifier = Modifier.semantics { contentDescription = "Favorito: ${channel.title}" },
                        ) { Text(if (favorite) "★" else "☆", color = Color(0xFFFBBF24)) }
                    }
                }
            } else {
                item { FavoritesHeaderItem(onOpenFavorites, favoriteCount) }
                val categories = state.categories
                val row = LiveCategoryListItemContent(categories, onSelectCategory)
                items(
                    categories.size,
                    key = LiveCategoryListKey({ it.categoryId ?: "" }, categories),
                    contentType = LiveCategoryListContentType(LiveCategoryListNoContentType, categories),
                ) { index -> row(this, index) }
            }
        }
    }
    if (pickerOpen) {
        val searchOpen = remember { mutableStateOf(false) }
        val pickerQuery = remember { mutableStateOf("") }
        val selectedCategoryId = remember { mutableStateOf(state.selectedCategory?.categoryId.orEmpty()) }
        // Without a search the picker lists the chosen category's channels; a search looks through
        // every channel of the section's index.
        val filtered = if (pickerQuery.value.isNotBlank()) {
            state.searchResults.filter { it.title.contains(pickerQuery.value.trim(), ignoreCase = true) }
        } else if (state.selectedCategory?.categoryId == selectedCategoryId.value) {
            state.entries
        } else {
            emptyList()
        }
        Dialog(onDismissRequest = { pickerOpen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = Color(0xFF070A10)) {
                ChannelPickerContent(
                    onDismiss = { pickerOpen = false },
                    searchOpen = searchOpen,
                    query = pickerQuery,
                    categories = state.categories,
                    onCategory = {
                        selectedCategoryId.value = it.categoryId.orEmpty()
                        onSelectCategory(it)
                    },
                    selectedCategoryId = selectedCategoryId,
                    filtered = filtered,
                    onSelect = {
                        onSelectChannel(it)
                        pickerOpen = false
                    },
                )
            }
        }
    }
}
