/*
 * Wraps one ExoPlayer, built on the application context, that plays one radio station at a time.
 * It remembers that station so that pause, resume and click reporting act on it. The play method
 * loads a new media item only when the station id changes. The release method frees the player and
 * clears the station.
 */
package br.com.zalranix.app.radio

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class ZalranixRadioPlayer(context: Context, private val repository: RadioBrowserRepository = RadioBrowserRepository()) {
    private val appContext = context.applicationContext
    private val player = ExoPlayer.Builder(appContext).build()

    var currentStation: RadioStation? = null
        private set

    val isPlaying: Boolean
        get() = player.isPlaying

    fun play(station: RadioStation) {
        setCurrent(station, playWhenReady = true)
    }

    /**
     * Makes the station the current one; it starts playing only when playWhenReady is true.
     */
    fun setCurrent(station: RadioStation, playWhenReady: Boolean) {
        // Comparing ids means that choosing the station already loaded just unpauses it instead of
        // rebuffering the stream.
        val changed = currentStation?.id != station.id
        currentStation = station
        if (changed) {
            player.setMediaItem(MediaItem.fromUri(station.streamUrl))
            player.prepare()
        }
        player.playWhenReady = playWhenReady
    }

    fun pause() {
        player.pause()
    }

    fun resume() {
        // Without a station no media item was ever set, so there is nothing to resume.
        if (currentStation != null) {
            player.play()
        }
    }

    fun toggle() {
        if (player.isPlaying) {
            pause()
        } else {
            resume()
        }
    }

    fun addListener(listener: Player.Listener) {
        player.addListener(listener)
    }

    fun removeListener(listener: Player.Listener) {
        player.removeListener(listener)
    }

    suspend fun registerCurrentStationClick() {
        currentStation?.let { repository.registerClick(it.id) }
    }

    fun release() {
        player.release()
        currentStation = null
    }
}
