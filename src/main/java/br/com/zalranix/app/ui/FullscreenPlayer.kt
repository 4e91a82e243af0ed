/*
 * Plays state.playerItem over the whole screen, with its title, actions and a close action on top,
 * the subtitles at the chosen size at the bottom, and the quality and subtitle-size settings.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import br.com.zalranix.app.data.PlayerItem

private val qualities = listOf(null to "Automática", 1080 to "1080p", 720 to "720p", 480 to "480p")
private val subtitleSizes = listOf(14f, 18f, 22f, 28f)

@Composable
internal fun FullscreenPlayer(
    item: PlayerItem,
    startPositionMs: Long,
    onClose: () -> Unit,
    maxHeight: Int?,
    subtitleTextSizeSp: Float,
    onSelectQuality: (Int?) -> Unit,
    onSetSubtitleTextSizeSp: (Float) -> Unit,
    onLeave: (Long) -> Unit = {},
    actions: @Composable RowScope.(ExoPlayer) -> Unit = {},
) {
    val player = rememberZalranixPlayer(item, startPositionMs)
    LaunchedEffect(player, maxHeight) { player.capVideoHeight(maxHeight) }
    var subtitles by remember { mutableStateOf("") }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) {
                subtitles = cueGroup.cues.joinToString("\n") { it.text ?: "" }
            }
        }
        player.addListener(listener)
        // Leaving, by Fechar or back, hands on the position reached.
        onDispose {
            player.removeListener(listener)
            onLeave(player.currentPosition)
        }
    }
    var settingsOpen by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        VideoSurface(player, Modifier.fillMaxSize())
        if (subtitles.isNotBlank()) {
            Text(
                subtitles,
                Modifier.align(Alignment.BottomCenter).padding(24.dp),
                color = Color.White,
                fontSize = subtitleTextSizeSp.sp,
                textAlign = TextAlign.Center,
            )
        }
        Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = .45f))) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, Modifier.weight(1f).padding(start = 12.dp), color = Color.White, fontWeight = FontWeight.Bold)
                actions(player)
                TextButton(onClick = { settingsOpen = !settingsOpen }) { Text("Ajustes", color = Color.White) }
                TextButton(onClick = onClose) { Text("Fechar", color = Color.White) }
            }
            if (settingsOpen) {
                Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    qualities.forEach { (height, label) -> FilterChip(maxHeight == height, { onSelectQuality(height) }, { Text(label) }) }
                }
                Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    subtitleSizes.forEach { size ->
                        FilterChip(subtitleTextSizeSp == size, { onSetSubtitleTextSizeSp(size) }, { Text("Legendas ${size.toInt()}") })
                    }
                }
            }
        }
    }
}
