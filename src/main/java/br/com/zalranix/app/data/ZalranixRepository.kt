/*
 * Wraps the subscription backend and the media panel for the app's screens. connect and
 * pairExistingSubscription register the device with the build's API key and store any non-blank
 * session token the server returns. status, renewal, access and selectList read that token through
 * requireSession and send it as a bearer header, so they throw until a token has been stored. The
 * catalog, episode and guide calls build a new panel client from the playback's server URL for
 * each call and map its items into the app's entries, dropping items that have no id. Player items
 * are URLs with the username and password in the path, and downloads and recordings are handed to
 * the offline and recording stores built from the same context.
 */
package br.com.zalranix.app.data

import android.content.Context
import android.os.Build
import android.util.Base64
import br.com.zalranix.app.BuildConfig
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class ZalranixRepository(
    private val context: Context,
    private val api: ZalranixApi = ApiClient.api,
) {
    private val identity = DeviceIdentity(context)
    private val sessions = SessionStore(context)
    private val offline = OfflineDownloads(context)
    /**
     * Unlike the three stores above, the recording store comes from a get factory rather than a
     * constructor.
     */
    private val recordings = LiveRecordings.get(context)

    /**
     * The same id goes into both the connect and the pair request bodies.
     */
    fun deviceId(): String = identity.getOrCreate()

    fun deviceFingerprint(): String = identity.fingerprint()

    suspend fun connect(): ConnectResponse {
        val apiKey = BuildConfig.CONNECT_API_KEY
        // require throws IllegalArgumentException before any network call when the build has no
        // key.
        require(apiKey.isNotBlank()) { "ZALRANIX_API_KEY não foi configurada no local.properties." }
        // trim only strips the outer spaces, so an empty manufacturer turns " Model" into "Model".
        val device = ConnectRequest(
            deviceId = deviceId(),
            model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            androidVersion = Build.VERSION.RELEASE,
            appVersion = "0.18.0",
        )
        val response = api.connect(apiKey, device)
        // A token is saved only when one is present and not blank, so a response without a session
        // leaves any earlier token in place.
        response.session?.token?.takeIf { it.isNotBlank() }?.let { sessions.saveToken(it) }
        return response
    }

    /**
     * Differs from connect by also sending the device fingerprint, and its response is handled the
     * same way for the token.
     */
    suspend fun pairExistingSubscription(): PairResponse {
        val apiKey = BuildConfig.CONNECT_API_KEY
        require(apiKey.isNotBlank()) { "ZALRANIX_API_KEY não foi configurada no local.properties." }
        val pair = PairRequest(
            deviceId = deviceId(),
            deviceFingerprint = deviceFingerprint(),
            model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            androidVersion = Build.VERSION.RELEASE,
            appVersion = "0.18.0",
        )
        val response = api.pair(apiKey, pair)
        response.session?.token?.takeIf { it.isNotBlank() }?.let { sessions.saveToken(it) }
        return response
    }

    /**
     * This call and the next three fail in requireSession with IllegalStateException before
     * reaching the server if no token is stored.
     */
    suspend fun status(): StatusResponse = api.status("Bearer ${requireSession()}")

    suspend fun renewal(): RenewalResponse = api.renewal("Bearer ${requireSession()}")

    suspend fun access(): AccessResponse = api.access("Bearer ${requireSession()}")

    /**
     * The fingerprint goes as its own argument beside the bearer token, not inside the request
     * body.
     */
    suspend fun selectList(listId: Long): SelectListResponse =
        api.selectList(
            bearer = "Bearer ${requireSession()}",
            deviceFingerprint = deviceFingerprint(),
            body = SelectListRequest(listId),
        )

    /**
     * Each section maps to its own category endpoint, and all of them use the same panel
     * credentials.
     */
    suspend fun categories(playback: PlaybackDto, section: CatalogSection): List<XtreamCategory> {
        val client = XtreamClient.create(playback.serverUrl)
        return when (section) {
            CatalogSection.LIVE -> client.liveCategories(playback.username, playback.password)
            CatalogSection.MOVIES -> client.vodCategories(playback.username, playback.password)
            CatalogSection.SERIES -> client.seriesCategories(playback.username, playback.password)
        }
    }

    suspend fun entries(
        playback: PlaybackDto,
        section: CatalogSection,
        categoryId: String,
    ): List<CatalogEntry> {
        val client = XtreamClient.create(playback.serverUrl)
        return when (section) {
            // Streams without an id are dropped, and a missing name falls back to a fixed label
            // for each section.
            CatalogSection.LIVE -> client.liveStreams(playback.username, playback.password, categoryId = categoryId)
                .mapNotNull { stream ->
                    stream.streamId?.let { CatalogEntry(id = it, title = stream.name ?: "Canal", imageUrl = stream.streamIcon) }
                }

            CatalogSection.MOVIES -> client.vodStreams(playback.username, playback.password, categoryId = categoryId)
                .mapNotNull { movie ->
                    movie.streamId?.let {
                        CatalogEntry(
                            id = it,
                            title = movie.name ?: "Filme",
                            imageUrl = movie.streamIcon,
                            subtitle = movie.rating?.takeIf { rating -> rating.isNotBlank() }?.let { rating -> "Nota $rating" },
                            containerExtension = movie.containerExtension,
                        )
                    }
                }

            // Series use seriesId and cover instead of streamId and streamIcon, and they carry no
            // container extension because each episode has its own.
            CatalogSection.SERIES -> client.series(playback.username, playback.password, categoryId = categoryId)
                .mapNotNull { series ->
                    series.seriesId?.let {
                        CatalogEntry(
                            id = it,
                            title = series.name ?: "Série",
                            imageUrl = series.cover,
                            subtitle = series.rating?.takeIf { rating -> rating.isNotBlank() }?.let { rating -> "Nota $rating" },
                        )
                    }
                }
        }
    }

    suspend fun seriesEpisodes(playback: PlaybackDto, seriesId: Int): List<SeriesEpisodeEntry> {
        val info = XtreamClient.create(playback.serverUrl).seriesInfo(playback.username, playback.password, seriesId = seriesId)
        // Season keys are ordered by their numeric value, so "1", "10", "2" come out as 1, 2, 10
        // rather than in string order, and a key that is not a number sorts last.
        return info.episodes.orEmpty().toSortedMap(compareBy { season -> season.toIntOrNull() ?: Int.MAX_VALUE })
            .flatMap { (season, episodes) ->
                episodes.mapNotNull { episode ->
                    val streamId = episode.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val episodeNumber = episode.episodeNumber
                    // The fallback order is the title, then the episode number label, then a bare
                    // label.
                    val title = episode.title ?: episodeNumber?.let { "Episódio $it" } ?: "Episódio"
                    SeriesEpisodeEntry(
                        streamId = streamId,
                        title = title,
                        season = season,
                        imageUrl = episode.info?.movieImage,
                        subtitle = buildString {
                            // For season 1, episode 3 and rating 7, the subtitle reads "Temporada
                            // 1 • Episódio 3 • Nota 7", and each missing part is left out.
                            append("Temporada $season")
                            if (episodeNumber != null) append(" • Episódio $episodeNumber")
                            episode.info?.rating?.takeIf { it.isNotBlank() }?.let { append(" • Nota $it") }
                        },
                        containerExtension = episode.containerExtension,
                    )
                }
            }
    }

    /**
     * The channel's guide as the panel has it, oldest first; titles and descriptions come base64
     * encoded, and listings without times are left out.
     */
    suspend fun guide(playback: PlaybackDto, streamId: Int): List<GuideProgram> {
        val epg = XtreamClient.create(playback.serverUrl).epg(playback.username, playback.password, streamId = streamId)
        // A null value decodes as empty, and a decode failure is caught and also gives an empty
        // string.
        fun text(value: String?) = runCatching { String(Base64.decode(value.orEmpty(), Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault("")
        return epg.listings.orEmpty().mapNotNull { listing ->
            val start = listing.startTimestamp ?: return@mapNotNull null
            val stop = listing.stopTimestamp ?: return@mapNotNull null
            // The panel's timestamps are multiplied by 1000 to get milliseconds, and only an
            // archive flag of exactly 1 counts as archived.
            GuideProgram(streamId, text(listing.title), text(listing.description), start * 1000, stop * 1000, listing.hasArchive == 1)
        }.sortedBy { it.startMs }
    }

    /**
     * An ended program from the panel's archive: /timeshift/user/pass/minutes/yyyy-MM-dd:HH-mm/id.ts,
     * with the start in UTC, as the panel's guide gives it.
     */
    fun catchupPlayerItem(playback: PlaybackDto, program: GuideProgram): PlayerItem {
        // Whole minutes are rounded down with a floor of 1, so a 45-minute program gives 45 and a
        // 90-second one gives 1.
        val minutes = ((program.endMs - program.startMs) / 60_000).coerceAtLeast(1)
        val start = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(program.startMs))
        return PlayerItem(
            title = program.title,
            url = "${playback.serverUrl.trimEnd('/')}/timeshift/${playback.username}/${playback.password}/$minutes/$start/${program.streamId}.ts",
            isLive = false,
        )
    }

    fun livePlayerItem(playback: PlaybackDto, entry: CatalogEntry): PlayerItem =
        PlayerItem(
            title = entry.title,
            url = "${playback.serverUrl.trimEnd('/')}/live/${playback.username}/${playback.password}/${entry.id}",
            isLive = true,
        )

    fun moviePlayerItem(playback: PlaybackDto, entry: CatalogEntry): PlayerItem {
        // An extension of "mp4" becomes ".mp4", and a blank or missing one adds no suffix.
        val extension = entry.containerExtension?.takeIf { it.isNotBlank() }?.let { ".$it" } ?: ""
        return PlayerItem(
            title = entry.title,
            url = "${playback.serverUrl.trimEnd('/')}/movie/${playback.username}/${playback.password}/${entry.id}$extension",
            isLive = false,
        )
    }

    fun episodePlayerItem(playback: PlaybackDto, episode: SeriesEpisodeEntry): PlayerItem {
        val extension = episode.containerExtension?.takeIf { it.isNotBlank() }?.let { ".$it" } ?: ""
        return PlayerItem(
            title = episode.title,
            url = "${playback.serverUrl.trimEnd('/')}/series/${playback.username}/${playback.password}/${episode.streamId}$extension",
            isLive = false,
        )
    }

    /**
     * Movies are queued with the "FILME" label and episodes with an empty label, and the Long
     * returned is whatever enqueue returns.
     */
    fun downloadMovie(playback: PlaybackDto, entry: CatalogEntry): Long =
        offline.enqueue(moviePlayerItem(playback, entry), entry.imageUrl, "FILME")

    fun downloadEpisode(playback: PlaybackDto, episode: SeriesEpisodeEntry): Long =
        offline.enqueue(episodePlayerItem(playback, episode), episode.imageUrl, "")

    fun offlineDownloads(): List<OfflineDownloadItem> = offline.list()

    fun deleteOfflineDownload(item: OfflineDownloadItem) {
        offline.delete(item)
    }

    fun offlinePlayerItem(item: OfflineDownloadItem): PlayerItem = offline.asPlayerItem(item)

    fun offlineCopyOf(item: PlayerItem): OfflineDownloadItem? = offline.completedCopyOf(item)

    /**
     * A null remainingSeconds is passed through unchanged to the offline store.
     */
    fun rememberOfflineEntitlement(remainingSeconds: Long?) {
        offline.rememberEntitlement(remainingSeconds)
    }

    fun offlineEntitlementValid(): Boolean = offline.offlineEntitlementValid()

    fun startLiveRecording(item: PlayerItem): Long = recordings.start(item)

    fun stopLiveRecording(recordingId: Long) {
        recordings.stop(recordingId)
    }

    /**
     * The clip begins at the given playback position, and stopVodClip closes it at the end
     * position.
     */
    fun startVodClip(item: PlayerItem, startPositionMs: Long): Long = recordings.startVodClip(item, startPositionMs)

    fun stopVodClip(recordingId: Long, endPositionMs: Long) {
        recordings.stopVodClip(recordingId, endPositionMs)
    }

    fun liveRecordings(): List<LiveRecordingItem> = recordings.list()

    fun activeRecordingFor(sourceUrl: String): LiveRecordingItem? = recordings.activeFor(sourceUrl)

    fun deleteLiveRecording(item: LiveRecordingItem) {
        recordings.delete(item)
    }

    fun recordingPlayerItem(item: LiveRecordingItem): PlayerItem = recordings.asPlayerItem(item)

    /**
     * Only checks that a non-blank token is stored, not whether the server still accepts it.
     */
    suspend fun hasSession(): Boolean = !sessions.readToken().isNullOrBlank()

    suspend fun clearSession() {
        sessions.clear()
    }

    /**
     * A null token and a blank token both end in the same error.
     */
    private suspend fun requireSession(): String =
        sessions.readToken().orEmpty().ifBlank { error("Sessão não encontrada.") }
}
