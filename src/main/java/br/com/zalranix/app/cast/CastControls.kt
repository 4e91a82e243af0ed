/*
 * The cast controls of a player: the cast button, and while a device is connected its name with
 * remote seek and play/pause. Casting pauses the local player; when it ends, local playback goes
 * on from where the receiver was.
 */
package br.com.zalranix.app.cast

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import br.com.zalranix.app.data.PlayerItem

@Composable
internal fun CastControls(item: PlayerItem, player: ExoPlayer) {
    val controller = rememberZalranixCastController(
        item = item,
        positionProvider = { player.currentPosition },
        onCastStarted = { player.pause() },
        onCastEnded = { position ->
            if (!item.isLive) player.seekTo(position)
            player.play()
        },
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        ZalranixCastButton(controller, Modifier.padding(4.dp).height(36.dp).widthIn(min = 128.dp))
        if (controller.connected) {
            Text(controller.deviceName ?: "Dispositivo")
            TextButton(onClick = { controller.seekBy(-10_000L) }) { Text("-10s") }
            TextButton(onClick = { controller.togglePlayback() }) { Text(if (controller.remotePlaying) "Pausar na TV" else "Tocar na TV") }
            TextButton(onClick = { controller.seekBy(10_000L) }) { Text("+10s") }
        }
    }
}
