/*
 * Draws a rounded, clickable favorites chip for use inside a lazy list. It shows the favorite
 * count and calls onFavorites when tapped.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HorizontalCategoryItemContent(
    private val onFavorites: () -> Unit,
    private val favoriteCount: Int,
) {
    @Composable
    internal fun LazyItemScope.Content() {
        // The border reuses the text colour at 55% alpha, so the outline looks softer than the
        // label.
        Surface(
            onClick = onFavorites,
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF172235),
            border = BorderStroke(1.dp, Color(0xFFFBBF24).copy(alpha = 0.55f)),
        ) {
            // The count is formatted into the label, so 4 gives "★ Favoritos (4)". Setting
            // maxLines = 1 keeps the chip one line tall.
            Text(
                "★ Favoritos ($favoriteCount)",
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 9.dp),
                color = Color(0xFFFBBF24),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
