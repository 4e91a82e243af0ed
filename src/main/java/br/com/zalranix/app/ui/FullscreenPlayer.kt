/*
 * Plays state.playerItem over the whole screen, with its title and a close action on top.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import br.com.zalranix.app.data.PlayerItem

@Composable
internal fun FullscreenPlayer(
    item: PlayerItem,
    startPositionMs: Long,
    onClose: () -> Unit,
    actions: @Composable RowScope.(ExoPlayer) -> Unit = {},
) {
    val player = rememberZalranixPlayer(item, startPositionMs)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        VideoSurface(player, Modifier.fillMaxSize())
        Row(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = .45f)), verticalAlignment = Alignment.CenterVertically) {
            Text(item.title, Modifier.weight(1f).padding(start = 12.dp), color = Color.White, fontWeight = FontWeight.Bold)
            actions(player)
            TextButton(onClick = onClose) { Text("Fechar", color = Color.White) }
        }
    }
}
