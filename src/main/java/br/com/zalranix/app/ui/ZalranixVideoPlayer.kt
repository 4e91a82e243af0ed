/*
 * Plays one PlayerItem with ExoPlayer on a SurfaceView. The player is built when the item's url
 * changes and released when it leaves the composition; its video height can be capped.
 */
package br.com.zalranix.app.ui

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import br.com.zalranix.app.data.PlayerItem

@Composable
internal fun rememberZalranixPlayer(item: PlayerItem, startPositionMs: Long = 0L): ExoPlayer {
    val context = LocalContext.current
    val player = remember(item.url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(item.url), startPositionMs.coerceAtLeast(0L))
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    return player
}

@Composable
internal fun VideoSurface(player: ExoPlayer, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { SurfaceView(it) },
        modifier = modifier.background(Color.Black),
        update = { player.setVideoSurfaceView(it) },
    )
}

/**
 * Keeps the track selection at or below the given video height; null lifts the cap.
 */
internal fun Player.capVideoHeight(maxHeight: Int?) {
    trackSelectionParameters = trackSelectionParameters.buildUpon().apply {
        if (maxHeight == null) clearVideoSizeConstraints() else setMaxVideoSize(Int.MAX_VALUE, maxHeight)
    }.build()
}
