/*
 * Renders one station of a lazy list as a clickable rounded card. Tapping a station that is not
 * yet selected stores its id in the shared currentId state and loads its url into the player
 * without starting playback. The playing state is passed down to the row unchanged.
 */
package br.com.zalranix.app.radio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class RadioStationItemContent(
    private val items: List<RadioStation>,
    private val player: ZalranixRadioPlayer,
    private val currentId: MutableState<String?>,
    private val playing: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val s = items[index]
        val selected = currentId.value == s.id
        // The click lambda is remembered per selection, player and station, so it is rebuilt only
        // when one of these changes.
        val selectStation = remember(selected, player, s) {
            {
                // Taps on the already selected station are ignored, so the loaded source is not
                // replaced.
                if (!selected) {
                    currentId.value = s.id
                    player.setCurrent(s, playWhenReady = false)
                }
            }
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = selectStation),
            shape = RoundedCornerShape(14.dp),
            color = Color(if (selected) 0xFF1A2745 else 0xFF101622)
        ) {
            RadioStationRow(
                selected = selected,
                station = s,
                playing = playing,
            )
        }
    }
}
