/*
 * Draws one tappable lazy-list row with a star badge, a favorites label and a chevron, followed by
 * a thin divider. Tapping the row calls onFavorites, while favoriteCount is only shown, so zero or
 * negative values appear exactly as given.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header row of the category list that opens the favorites.
@Composable
internal fun LazyItemScope.FavoritesHeaderItem(
    onFavorites: () -> Unit,
    favoriteCount: Int,
) {
    // clickable comes before padding, so the padded space also belongs to the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onFavorites)
            .padding(horizontal = 4.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 38dp rounded square filled with the amber accent at 14% opacity, with the star
        // centred inside.
        Box(
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Color(0xFFFBBF24).copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("★", color = Color(0xFFFBBF24), fontSize = 17.sp)
        }
        Spacer(Modifier.width(13.dp))
        // weight(1f) gives the label all the width left after the badge and chevron, which pushes
        // the chevron to the end.
        Text(
            text = "Favoritos ($favoriteCount)",
            modifier = Modifier.weight(1f),
            fontSize = 16.sp,
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
        Text("›", color = Color(0xFFFBBF24), fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
    // The divider sits outside the Row, so it separates this header from the next item and is not
    // clickable.
    HorizontalDivider(thickness = 1.dp, color = Color.White.copy(alpha = 0.07f))
}
