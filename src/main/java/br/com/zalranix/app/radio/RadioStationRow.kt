/*
 * The content of one station card: its name, its tags or else its state, its codec and bitrate,
 * and marks for the selected station and for the one playing.
 */
package br.com.zalranix.app.radio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RadioStationRow(selected: Boolean, station: RadioStation, playing: MutableState<Boolean>) {
    Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(station.name, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                station.tags.ifBlank { station.state },
                color = Color(0xFF9CA8BA),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val format = listOfNotNull(station.codec.takeIf { it.isNotBlank() }, station.bitrate.takeIf { it > 0 }?.let { "$it kbps" })
            if (format.isNotEmpty()) Text(format.joinToString(" • "), color = Color(0xFF9CA8BA), fontSize = 11.sp)
        }
        if (selected) {
            Text(
                if (playing.value) "▶ Tocando" else "Selecionada",
                color = if (playing.value) Color(0xFF6EE7B7) else Color(0xFFA78BFA),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
