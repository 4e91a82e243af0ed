/*
 * The two panes of the channel picker: the categories, narrowed by the search text, and the
 * channels already filtered by the caller. A tap on a category or channel hands it to the caller.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zalranix.app.data.CatalogEntry
import br.com.zalranix.app.data.XtreamCategory

@Composable
internal fun ChannelCategories(
    categories: List<XtreamCategory>,
    onCategory: (XtreamCategory) -> Unit,
    selectedCategoryId: MutableState<String>,
    query: MutableState<String>,
) {
    val text = query.value.trim()
    val shown = if (text.isEmpty()) categories else categories.filter { it.categoryName.orEmpty().contains(text, ignoreCase = true) }
    LazyColumn(Modifier.fillMaxSize()) {
        items(shown.size, key = LiveCategoryListKey({ it.categoryId ?: "" }, shown), contentType = LiveCategoryListNoContentType) { index ->
            val category = shown[index]
            val selected = category.categoryId == selectedCategoryId.value
            val onClick = remember(onCategory, category) { LiveCategoryClickAction(onCategory, category) }
            Text(
                category.categoryName ?: "Categoria",
                Modifier
                    .fillMaxWidth()
                    .background(if (selected) Color(0xFF304574) else Color.Transparent)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun ChannelList(
    filtered: List<CatalogEntry>,
    onSelect: (CatalogEntry) -> Unit,
    selectedCategoryId: MutableState<String>,
) {
    if (filtered.isEmpty()) {
        Text(
            if (selectedCategoryId.value.isEmpty()) "Escolha uma categoria" else "Nenhum canal encontrado",
            Modifier.padding(12.dp),
            color = Color.White.copy(alpha = .6f),
        )
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        items(
            filtered.size,
            key = LiveChannelListKey({ it.id }, filtered),
            contentType = LiveChannelListNoContentType,
        ) { index ->
            val entry = filtered[index]
            val onClick = remember(onSelect, entry) { LiveChannelClickAction(onSelect, entry) }
            Text(
                entry.title,
                Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 11.dp),
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
