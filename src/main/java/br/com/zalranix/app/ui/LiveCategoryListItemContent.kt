/*
 * Draws one category entry: a tinted square holding a dot, the category's name and a trailing
 * glyph, then a thin divider. The list and callback are fixed at construction. Each call resolves
 * the category for an index and attaches a remembered click action that hands that category to
 * onCategory.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

// Row content for one live category in the lazy list, looked up by index.
class LiveCategoryListItemContent(
    private val items: List<XtreamCategory>,
    private val onCategory: (XtreamCategory) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; any other index throws.
        val category = items[index]
        // Keyed on both the callback and the category, so a recomposition with the same pair
        // reuses one action instance, and a change to either builds a new one.
        val onClick = remember(onCategory, category) { LiveCategoryClickAction(onCategory, category) }

        // clickable comes before padding, so the whole padded area responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Color(0xFF22D3EE).copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                // A 99dp corner radius on an 8dp box is clamped to half its size, which makes the
                // dot a circle.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(Color(0xFF22D3EE)),
                )
            }
            Spacer(Modifier.width(13.dp))
            // A null name falls back to the fixed label "Categoria". weight(1f) gives the name all
            // the width left over, which keeps the glyph at the end; a name longer than two lines
            // is cut with an ellipsis.
            Text(
                text = category.categoryName ?: "Categoria",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "\u203a",
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF22D3EE),
            )
        }
        // Emitted after the Row rather than inside it, so the divider is outside the clickable
        // area.
        HorizontalDivider(
            thickness = 1.dp,
            color = Color.White.copy(alpha = 0.07f),
        )
    }
}
