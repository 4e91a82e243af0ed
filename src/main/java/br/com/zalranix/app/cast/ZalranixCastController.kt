/*
 * Mirrors the active Google Cast session into Compose-observable state and sends the current item
 * to a Cast receiver. refreshSessionState reads the connection and device name, then calls
 * refreshRemoteState, which copies play state, position and duration from the remote media client.
 * loadCurrentMedia needs item and positionProvider set beforehand; it builds the media request and
 * then fires onCastStarted. The seek and toggle methods act on the same client and update the
 * cached values.
 */
package br.com.zalranix.app.cast

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import br.com.zalranix.app.data.PlayerItem
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession

/**
 * Controller para enviar o stream atual para Chromecast/Google TV.
 */
class ZalranixCastController(private val context: Context) {
    /**
     * Media sent by loadCurrentMedia; while it is null, loading does nothing.
     */
    internal var item: PlayerItem? = null
    /**
     * Every public property below is backed by one of these states, so UI that reads it recomposes
     * when the refresh methods write.
     */
    private val connectedState = mutableStateOf(false)
    private val deviceNameState = mutableStateOf<String?>(null)
    private val remotePlayingState = mutableStateOf(false)
    private val remotePositionMsState = mutableStateOf(0L)
    private val remoteDurationMsState = mutableStateOf(0L)
    /**
     * Gives the local playback position in ms, used only as the start time for non-live items.
     */
    internal var positionProvider: () -> Long = { 0L }
    /**
     * Runs right after the load request is issued, before the receiver reports anything back.
     */
    internal var onCastStarted: () -> Unit = {}
    internal var onCastEnded: (Long) -> Unit = {}

    var connected: Boolean
        get() = connectedState.value
        internal set(value) { connectedState.value = value }

    var deviceName: String?
        get() = deviceNameState.value
        internal set(value) { deviceNameState.value = value }

    var remotePlaying: Boolean
        get() = remotePlayingState.value
        internal set(value) { remotePlayingState.value = value }

    var remotePositionMs: Long
        get() = remotePositionMsState.value
        internal set(value) { remotePositionMsState.value = value }

    var remoteDurationMs: Long
        get() = remoteDurationMsState.value
        internal set(value) { remoteDurationMsState.value = value }

    // Null when Google Cast is not available on this device
    private fun getCastContext(): CastContext? = runCatching {
        CastContext.getSharedInstance(context.applicationContext)
    }.getOrNull()

    /**
     * Null when Cast is unavailable or no session is current; every remote action below then
     * returns early.
     */
    private fun getSession(): CastSession? = getCastContext()?.sessionManager?.currentCastSession

    internal fun refreshSessionState() {
        val session = getSession()
        val wasConnected = connected
        // A null session maps to false through the == true comparison.
        connected = session?.isConnected == true
        deviceName = session?.castDevice?.friendlyName
        // On the way out the last remote position is kept, so local playback resumes there.
        if (wasConnected && !connected) onCastEnded(remotePositionMs)
        refreshRemoteState()
    }

    internal fun refreshRemoteState() {
        val client = getSession()?.remoteMediaClient
        // Without a client only the playing flag resets; position and duration keep their last
        // values.
        if (client == null) {
            remotePlaying = false
            return
        }
        // Any other player state, such as paused or buffering, counts as not playing.
        remotePlaying = client.mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PLAYING
        // Negative values are clamped to zero so seekBy always starts from a non-negative base.
        remotePositionMs = client.approximateStreamPosition.coerceAtLeast(0L)
        remoteDurationMs = client.streamDuration.coerceAtLeast(0L)
    }

    internal fun loadCurrentMedia() {
        // Each elvis return makes the call a silent no-op when the item, session or client is
        // missing.
        val current = item ?: return
        val session = getSession() ?: return
        val client = session.remoteMediaClient ?: return
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, current.title)
        }
        val mediaInfo = MediaInfo.Builder(current.url)
            .setStreamType(if (current.isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(contentTypeFor(current.url))
            .setMetadata(metadata)
            .build()
        // Live streams always start at 0; a non-live item at local position 95000 asks the
        // receiver to start at 95 s.
        val startAt = if (!current.isLive) positionProvider().coerceAtLeast(0L) else 0L
        client.load(
            MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
                .setCurrentTime(startAt)
                .build(),
        )
        // load completes asynchronously, so the refresh below may still see the previous remote
        // status.
        onCastStarted()
        refreshRemoteState()
    }

    fun togglePlayback() {
        val client = getSession()?.remoteMediaClient ?: return
        // The choice uses the cached flag from the last refresh rather than querying the receiver.
        if (remotePlaying) client.pause() else client.play()
        refreshRemoteState()
    }

    fun seekTo(positionMs: Long) {
        val client = getSession()?.remoteMediaClient ?: return
        client.seek(positionMs.coerceAtLeast(0L))
        // The cache is updated at once so repeated seekBy calls build on each other before the
        // next refresh.
        remotePositionMs = positionMs.coerceAtLeast(0L)
    }

    fun seekBy(deltaMs: Long) {
        // Position 5000 with delta -10000 gives 0; with duration 60000, position 55000 plus 10000
        // is capped at 60000. When the duration is 0, only the lower bound applies.
        val target = (remotePositionMs + deltaMs).coerceAtLeast(0L)
        val clamped = if (remoteDurationMs > 0L) target.coerceAtMost(remoteDurationMs) else target
        seekTo(clamped)
    }

    fun disconnect() {
        // Passing true also stops the receiver app; runCatching ignores failures when Cast is
        // unavailable.
        runCatching { CastContext.getSharedInstance(context.applicationContext).sessionManager.endCurrentSession(true) }
    }

    private fun contentTypeFor(url: String): String {
        // The query is removed and the text lowercased, so "A.M3U8?x=1" maps to HLS; unknown
        // extensions fall back to MP4.
        val clean = url.substringBefore('?').lowercase()
        return when {
            clean.endsWith(".m3u8") -> "application/x-mpegURL"
            clean.endsWith(".mpd") -> "application/dash+xml"
            clean.endsWith(".ts") -> "video/mp2t"
            clean.endsWith(".mkv") -> "video/x-matroska"
            clean.endsWith(".webm") -> "video/webm"
            else -> "video/mp4"
        }
    }
}
