/*
 * Draws a full-screen channel picker with a header, an optional search field and two side-by-side
 * panes: categories on the left and channels on the right. The caller owns all the state. The
 * search-open flag, the query and the selected category id come in as MutableState, and the
 * channel list arrives already filtered. Header buttons and the text field write straight into
 * that state, while the panes receive it read-only or through callbacks. Because the values are
 * read during composition, any write recomposes this screen.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.zalranix.app.data.CatalogEntry
import br.com.zalranix.app.data.XtreamCategory

@Composable
internal fun ChannelPickerContent(
    onDismiss: () -> Unit,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    categories: List<XtreamCategory>,
    onCategory: (XtreamCategory) -> Unit,
    selectedCategoryId: MutableState<String>,
    filtered: List<CatalogEntry>,
    onSelect: (CatalogEntry) -> Unit
) {
    // Children stack in order: header, then the search field when it is open, then the panes row.
    // The panes row comes last, so it fills whatever height the first two leave.
    Column(Modifier.fillMaxSize()) {
        // compact header
        Row(
            Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(Color(0xFF171E31), Color(0xFF0D1220))))
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes all the width left after the two 32dp buttons and the 7dp spacer,
            // so the buttons stay pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text("ESCOLHER CANAL", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black)
                Text("TELA 2", color = Color(0xFF8EA7FF), fontSize = 8.sp, fontWeight = FontWeight.Bold)
            }
            // closing the search also clears the query
            Surface(
                Modifier.size(32.dp).clickable { searchOpen.value = !searchOpen.value; if (!searchOpen.value) query.value = "" },
                shape = CircleShape,
                color = if (searchOpen.value) Color(0xFF304574) else Color.White.copy(.07f)
            ) { Icon(Icons.Default.Search, "Buscar", modifier = Modifier.padding(7.dp)) }
            Spacer(Modifier.width(7.dp))
            // Close does not touch searchOpen or query, so whatever state the search was left in
            // is kept in the caller's state after dismissal.
            Surface(
                Modifier.size(32.dp).clickable { onDismiss() },
                shape = CircleShape,
                color = Color.White.copy(.07f)
            ) { Icon(Icons.Default.Close, "Fechar", modifier = Modifier.padding(8.dp)) }
        }
        // The field exists only while searchOpen is true. Each keystroke replaces query.value, so
        // anything else reading query recomposes with the new text.
        if (searchOpen.value) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp),
                shape = RoundedCornerShape(13.dp),
                singleLine = true,
                placeholder = { Text("Buscar canal ou categoria") }
            )
        }
        // The weights 0.38 and 0.62 sum to 1, so the panes split the width left after padding and
        // the 8dp gap. On a 400dp screen, that is 400 − 20 − 8 = 372dp, giving about 141dp for
        // categories and 231dp for channels.
        Row(
            Modifier.fillMaxSize().padding(start = 10.dp, top = 7.dp, end = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Surface(
                modifier = Modifier
                    .weight(0.38f)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFF0E1421),
                border = BorderStroke(1.dp, Color.White.copy(alpha = .055f))
            ) {
                // The query is passed alongside the category state, so the left pane can react to
                // the search text as well as to the selection.
                ChannelCategories(categories, onCategory, selectedCategoryId, query)
            }
            Surface(
                modifier = Modifier
                    .weight(0.62f)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFF0B101B),
                border = BorderStroke(1.dp, Color.White.copy(alpha = .055f))
            ) {
                // The list gets the already-filtered entries plus the selected category id.
                // onSelect is passed through unchanged.
                ChannelList(filtered, onSelect, selectedCategoryId)
            }
        }
    }
}
