/*
 * Renders one category row for a lazy list: a rounded badge tinted with the accent and showing the
 * symbol, the category name with its item count, a trailing accent glyph, and then a faint
 * divider. The list calls the instance once per index, and the category is read from items at that
 * index. Taps are reported through onCategory. The accent, symbol and counts map are shared by
 * every row, so only the title and the click target change from one index to the next.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.zalranix.app.data.XtreamCategory

internal class CompactCategoryListItemContent(
    private val items: List<XtreamCategory>,
    private val onCategory: (XtreamCategory) -> Unit,
    private val accent: Color,
    private val categoryCounts: Map<String, Int>,
    private val symbol: String
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    val category = items[index]
    // The lambda is remembered against both the callback and the category, so clickable gets the
    // same lambda across recompositions until either one changes.
    val onClick = remember(onCategory, category) { { onCategory(category) } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Symbol badge tinted with the accent colour
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = symbol,
                color = accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black
            )
        }
        Spacer(Modifier.width(13.dp))
        // A null categoryId is looked up under an empty key. A missing entry gives null, which
        // leaves the title without a count suffix.
        val count = categoryCounts[category.categoryId ?: ""]
        // For example, the name "Filmes" with a count of 12 gives "Filmes (12)". A null name falls
        // back to "Categoria".
        val title = buildString {
            append(category.categoryName ?: "Categoria")
            if (count != null) {
                append(" ($count)")
            }
        }
        // A weight of 1 makes the title fill the remaining row width, so the trailing glyph stays
        // at the end. Longer titles are cut to two lines with an ellipsis.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Text(
            text = "\u203a",
            color = accent,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
    }
    HorizontalDivider(
        thickness = 1.dp,
        color = Color.White.copy(alpha = 0.07f)
    )
    }
}
