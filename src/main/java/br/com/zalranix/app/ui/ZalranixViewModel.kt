/*
 * Holds the whole screen state of the streaming client in one immutable ZalranixUiState exposed as a
 * StateFlow, and each action replaces it with a copy, mostly from viewModelScope coroutines.
 * Startup goes from resume or connect into refreshStatus, which checks the account, stores the
 * offline entitlement, settles the default list and then loads Home previews and live categories.
 * Category lists pass through a mutex-guarded cache with a five-minute lifetime and a one-minute
 * cooldown after HTTP 429. Playback, downloads and recordings go to the repository, and a
 * five-second poll keeps the offline library current.
 */
package br.com.zalranix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.zalranix.app.BuildConfig
import br.com.zalranix.app.R
import br.com.zalranix.app.data.CatalogEntry
import br.com.zalranix.app.data.CatalogSection
import br.com.zalranix.app.data.CatchupBookmark
import br.com.zalranix.app.data.GuideAlarms
import br.com.zalranix.app.data.GuidePhase
import br.com.zalranix.app.data.GuideProgram
import br.com.zalranix.app.data.ZalranixRepository
import br.com.zalranix.app.data.LiveRecordingItem
import br.com.zalranix.app.data.LiveRecordingStatus
import br.com.zalranix.app.data.OfflineDownloadItem
import br.com.zalranix.app.data.OfflineDownloadStatus
import br.com.zalranix.app.data.PlaybackDto
import br.com.zalranix.app.data.PlayerItem
import br.com.zalranix.app.data.SeriesEpisodeEntry
import br.com.zalranix.app.data.XtreamCategory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import retrofit2.HttpException

/**
 * The application context is used only to open the two private SharedPreferences files, one for
 * category counts and one for favorite channel ids.
 */
class ZalranixViewModel(
    private val repository: ZalranixRepository,
    private val appContext: Context,
) : ViewModel() {
    /**
     * Seeded with the device id so it is available before any network call completes; later
     * changes replace the whole value with copy(), so collectors receive complete snapshots.
     */
    private val _ui = MutableStateFlow(ZalranixUiState(deviceId = repository.deviceId()))
    val ui: StateFlow<ZalranixUiState> = _ui.asStateFlow()

    /**
     * Credentials for the current list. They are null until refreshStatus or selectList receives
     * them, and reset to null when the account is missing or inactive; every catalog, playback and
     * download action returns early while this is null.
     */
    private var playback: PlaybackDto? = null
    /**
     * Becomes true once the server-side selection is confirmed, either by refreshStatus choosing
     * the lowest-position active list or by a manual selectList; while false, each refreshStatus
     * tries to enforce that default again.
     */
    private var defaultListInitialized: Boolean = false
    /**
     * Kept so that changing section or list can cancel the previous preview and search coroutines
     * before they write results for a stale section.
     */
    private var categoryPreviewJob: Job? = null
    private var searchIndexJob: Job? = null

    /**
     * Serializes categoriesCached, so concurrent loads for the same key (such as the Home LIVE
     * preview and the LIVE category list started together) make one request, and the later caller
     * reads the cache.
     */
    private val categoryMutex = Mutex()

    /**
     * Example: server URL srv/ with user u and section MOVIES gives srv|u|MOVIES, so URLs with and
     * without a trailing slash share entries. The list id is not part of the key, which is why
     * selectList clears the cache.
     */
    private fun categoryKey(p: PlaybackDto, section: CatalogSection): String =
        "${p.serverUrl.trimEnd('/')}|${p.username}|${section.name}"

    /**
     * Checks run in this order: a fresh cache hit returns at once, an active cooldown throws
     * without touching the network, and otherwise the repository is asked. The lock is held across
     * the request, so a second caller waits and then finds the stored result.
     */
    private suspend fun categoriesCached(dto: PlaybackDto, section: CatalogSection): List<XtreamCategory> {
        categoryMutex.withLock {
            val key = categoryKey(dto, section)
            val now = System.currentTimeMillis()

            val cached = categoryCache[key]
            // Entries older than categoryCacheTtlMs (300000 ms) are ignored and refetched; they
            // are overwritten, never removed.
            if (cached != null && now - cached.first < categoryCacheTtlMs) {
                return cached.second
            }

            val coolUntil = categoryCooldownUntil[key] ?: 0L
            if (now < coolUntil) {
                // Rounds the remaining time up to whole seconds: 1500 ms left gives (1500 + 999) /
                // 1000 = 2 s, and 1 ms left still reports 1 s.
                val wait = ((coolUntil - now + 999) / 1000).coerceAtLeast(1)
                throw IllegalStateException("Servidor limitou as requisições. Aguarde ${wait}s antes de tentar novamente.")
            }

            return try {
                val list = repository.categories(dto, section)
                // The timestamp is taken after the request returns, so the five-minute lifetime
                // starts when the data arrived; success also lifts any earlier cooldown for the
                // key.
                categoryCache[key] = System.currentTimeMillis() to list
                categoryCooldownUntil.remove(key)
                list
            } catch (e: HttpException) {
                // Only a 429 starts the 60-second cooldown. Other HTTP errors and non-HTTP
                // exceptions are rethrown, and the next call asks the server again.
                if (e.code() == 429) {
                    categoryCooldownUntil[key] = System.currentTimeMillis() + 60_000L
                }
                throw e
            }
        }
    }

    /**
     * Maps a categoryKey to the fetch time in milliseconds and the fetched list; it is only read
     * or written under categoryMutex.
     */
    private val categoryCache = linkedMapOf<String, Pair<Long, List<XtreamCategory>>>()
    /**
     * Maps a categoryKey to the epoch millisecond until which categoriesCached refuses to call the
     * server.
     */
    private val categoryCooldownUntil = linkedMapOf<String, Long>()
    private val categoryCacheTtlMs = 5 * 60_000L

    /**
     * Stores per-section category counts as a JSON object string, plus a separate integer total,
     * under sectionCacheKey and totalCacheKey.
     */
    private val countPrefs = appContext.getSharedPreferences("zalranix_catalog_counts", Context.MODE_PRIVATE)
    private val favoritePrefs = appContext.getSharedPreferences("zalranix_favorites", Context.MODE_PRIVATE)
    private val catchupPrefs = appContext.getSharedPreferences("zalranix_catchup", Context.MODE_PRIVATE)
    private var guideJob: Job? = null

    /**
     * Runs after the property initializers above, so the preference files and caches exist when
     * resume starts. The polling loop is tied to viewModelScope and ends when the ViewModel is
     * cleared; it only re-reads repository lists, so download and recording progress appears
     * within about five seconds.
     */
    init {
        _ui.value = _ui.value.copy(favoriteChannelIds = loadFavoriteChannelIds(), catchupBookmarks = loadCatchupBookmarks())
        resume()
        viewModelScope.launch {
            while (true) {
                refreshOfflineLibraryInternal()
                delay(5_000)
            }
        }
    }

    /**
     * A missing key yields an empty set, so a fresh install starts with no favorites.
     */
    private fun loadFavoriteChannelIds(): Set<String> = favoritePrefs
        .getStringSet("live_channel_ids", emptySet())?.toSet().orEmpty()

    /**
     * Example: MOVIES gives counts_movies. Locale.ROOT keeps the lowercase key independent of the
     * device language.
     */
    private fun sectionCacheKey(section: CatalogSection): String =
        "counts_" + section.name.lowercase(Locale.ROOT)

    private fun totalCacheKey(section: CatalogSection): String =
        "total_" + section.name.lowercase(Locale.ROOT)

    /**
     * Returns the per-category counts and the total. Malformed JSON is swallowed by runCatching,
     * keeping whatever keys were read before the failure, and a non-numeric value becomes 0. The
     * total is null when it was never saved, which lets the UI tell missing data from a zero
     * count.
     */
    private fun loadCachedCounts(section: CatalogSection): Pair<Map<String, Int>, Int?> {
        val raw = countPrefs.getString(sectionCacheKey(section), null)
        val map = mutableMapOf<String, Int>()
        if (!raw.isNullOrBlank()) {
            runCatching {
                val json = JSONObject(raw)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    map[k] = json.optInt(k, 0)
                }
            }
        }
        val total = if (countPrefs.contains(totalCacheKey(section))) countPrefs.getInt(totalCacheKey(section), 0) else null
        return map to total
    }

    /**
     * Writes both keys in one asynchronous apply, replacing any earlier counts for the section.
     */
    private fun saveCachedCounts(section: CatalogSection, counts: Map<String, Int>, total: Int) {
        val json = JSONObject()
        counts.forEach { (k, v) -> json.put(k, v) }
        countPrefs.edit()
            .putString(sectionCacheKey(section), json.toString())
            .putInt(totalCacheKey(section), total)
            .apply()
    }

    /**
     * Runs on startup and when the screen returns. Without a stored session it only shows the
     * disconnected state; with one, any failure from refreshStatus, including having no network,
     * falls into the offline branch below.
     */
    fun resume() {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, errorMessage = null)
            try {
                if (repository.hasSession()) {
                    refreshStatus()
                } else {
                    _ui.value = _ui.value.copy(loading = false, connected = false)
                }
            } catch (e: Exception) {
                // Sem internet: abre a Biblioteca Offline somente se houver download ou gravação concluída
                // e se o acesso offline ainda for válido.
                val downloads = repository.offlineDownloads()
                val recordings = repository.liveRecordings()
                // The offline library is offered only when at least one download or recording is
                // COMPLETE and the remembered entitlement is still valid; items still in progress
                // are not enough.
                val hasOffline = downloads.any { it.status == OfflineDownloadStatus.COMPLETE } ||
                    recordings.any { it.status == LiveRecordingStatus.COMPLETE }
                val offlineAccessValid = hasOffline && repository.offlineEntitlementValid()

                _ui.value = _ui.value.copy(
                    loading = false,
                    connected = false,
                    offlineDownloads = downloads,
                    liveRecordings = recordings,
                    offlineLibraryAvailable = offlineAccessValid,
                    errorMessage = if (offlineAccessValid) {
                        "Sem internet. Abrindo sua Biblioteca Offline."
                    } else {
                        "Sem conexão com a internet. Conecte-se para validar seu acesso."
                    }
                )
            }
        }
    }

    /**
     * Unlike resume, this always asks the repository to open a session. Only a successful response
     * that also carries a session goes on to refreshStatus; otherwise the server message or a
     * default text is shown.
     */
    fun connect() {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, errorMessage = null)
            try {
                val response = repository.connect()
                if (response.success && response.session != null) {
                    refreshStatus()
                } else {
                    _ui.value = _ui.value.copy(
                        loading = false,
                        errorMessage = response.message ?: "Não foi possível conectar."
                    )
                }
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(loading = false, errorMessage = e.message ?: "Falha de conexão.")
            }
        }
    }

    /**
     * A successful pairing leaves the device connected but without an account or playback, and
     * shows the support code so the subscription can be linked. The pairing message is delivered
     * through errorMessage even on success.
     */
    fun pairExistingSubscription() {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, errorMessage = null)
            try {
                val response = repository.pairExistingSubscription()
                if (response.success && response.session != null) {
                    _ui.value = _ui.value.copy(
                        loading = false,
                        account = null,
                        supportCode = response.device?.supportCode,
                        renewalUrl = null,
                        playbackReady = false,
                        connected = true,
                        errorMessage = response.pairing?.message ?: "Informe o código de atendimento ao vendedor para vincular este aparelho."
                    )
                } else {
                    _ui.value = _ui.value.copy(
                        loading = false,
                        connected = false,
                        errorMessage = response.pairing?.message ?: "Não foi possível preparar este dispositivo."
                    )
                }
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(
                    loading = false,
                    connected = false,
                    errorMessage = e.message ?: "Falha ao preparar o segundo dispositivo."
                )
            }
        }
    }

    /**
     * Forgets the stored session and returns to the connect screen, as on a first start; the
     * offline library, the favorites and the catch-up bookmarks stay.
     */
    fun clearStoredCredentials() {
        viewModelScope.launch {
            repository.clearSession()
            playback = null
            defaultListInitialized = false
            _ui.value = ZalranixUiState(
                loading = false,
                deviceId = _ui.value.deviceId,
                favoriteChannelIds = _ui.value.favoriteChannelIds,
                catchupBookmarks = _ui.value.catchupBookmarks,
                offlineDownloads = _ui.value.offlineDownloads,
                liveRecordings = _ui.value.liveRecordings,
            )
        }
    }

    /**
     * Ignored while a switch is running or when the list is already selected, so repeated taps
     * start at most one switch.
     */
    fun selectList(listId: Long) {
        if (_ui.value.listSwitching || _ui.value.selectedListId == listId) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(listSwitching = true, errorMessage = null)
            try {
                val response = repository.selectList(listId)
                if (!response.success) {
                    _ui.value = _ui.value.copy(listSwitching = false, errorMessage = "Não foi possível trocar a lista.")
                    return@launch
                }

                // Access is fetched again after the switch so the credentials and selected id
                // reflect the server's current state; when the access response names a list, it
                // wins over the select response.
                val access = repository.access()
                playback = access.playback

                val effectiveListId = access.selectedListId ?: response.selectedListId
                // Marking the list as initialized here keeps the next refreshStatus from switching
                // back to the lowest-position default.
                defaultListInitialized = access.success && access.playback != null

                // Category keys carry no list id, so categories and cooldowns from the old list
                // are dropped under the lock before anything reloads.
                categoryMutex.withLock {
                    categoryCache.clear()
                    categoryCooldownUntil.clear()
                }

                Log.d("ZALRANIX_LISTS", "Lista atualizada; sucesso=${access.success}; quantidade=${access.lists.size}; selecionada=$effectiveListId")

                _ui.value = _ui.value.copy(
                    loading = false,
                    username = access.playback?.username,
                    playbackReady = access.success && access.playback != null,
                    lists = access.lists.filter { it.active },
                    selectedListId = effectiveListId,
                    listSwitching = false,
                    liveDisplayEntries = emptyList(),
                    moviesDisplayEntries = emptyList(),
                    seriesDisplayEntries = emptyList(),
                    errorMessage = if (access.success && access.playback != null) null else "A lista foi selecionada, mas o acesso não está disponível.",
                )
                // Cancelling first keeps a preview or search job still running for the old list
                // from writing into the cleared state below.
                categoryPreviewJob?.cancel()
                searchIndexJob?.cancel()
                _ui.value = _ui.value.copy(
                    selectedCategory = null,
                    entries = emptyList(),
                    categoryPreviews = emptyMap(),
                    liveCategoryCounts = emptyMap(),
                    liveTotalCount = null,
                    searchResults = emptyList(),
                    selectedSeries = null,
                    seriesEpisodes = emptyList(),
                    playerItem = null,
                    inlineCatalogPlayerItem = null,
                    selectedMovieEntry = null,
                    selectedEpisode = null,
                    catalogReady = false,
                )

                // Without credentials nothing reloads, and the screen keeps the empty catalog with
                // the error set above.
                val p = access.playback
                if (p != null) {
                    loadHomePreviews(p)
                    // Carrega as prévias da Home e as categorias ao vivo.
                    loadCategories(CatalogSection.LIVE)
                }
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(
                    listSwitching = false,
                    errorMessage = e.message ?: "Não foi possível trocar a lista."
                )
            }
        }
    }

    /**
     * Does the same session work as resume, but any failure shows a fixed message instead of
     * opening the offline library.
     */
    fun refresh() {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, errorMessage = null)
            try {
                refreshStatus()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(loading = false, errorMessage = "Não foi possível atualizar o status.")
            }
        }
    }

    /**
     * Resets the section synchronously before loading. Cached counts for the new section appear at
     * once, so badges show before the network answers, and running preview and search jobs are
     * cancelled.
     */
    fun selectSection(section: CatalogSection) {
        categoryPreviewJob?.cancel()
        searchIndexJob?.cancel()
        val cachedCounts = loadCachedCounts(section)
        _ui.value = _ui.value.copy(
            section = section,
            selectedCategory = null,
            selectedSeries = null,
            entries = emptyList(),
            categoryPreviews = emptyMap(),
            liveCategoryCounts = cachedCounts.first,
            liveTotalCount = cachedCounts.second,
            searchResults = emptyList(),
            seriesEpisodes = emptyList(),
            playerItem = null,
            inlineCatalogPlayerItem = null,
            selectedMovieEntry = null,
            selectedEpisode = null,
            catalogReady = false,
            showFavorites = false,
        )
        loadCategories(section)
    }

    /**
     * Does nothing without playback or when the category has no id. The old entries and series are
     * cleared before the request, so stale content never shows under the new category; failures
     * report only the exception class name.
     */
    fun selectCategory(category: XtreamCategory) {
        val p = playback ?: return
        val categoryId = category.categoryId ?: return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                selectedCategory = category,
                entries = emptyList(),
                selectedSeries = null,
                seriesEpisodes = emptyList(),
                playerItem = null,
                contentLoading = true,
                showFavorites = false,
                errorMessage = null
            )
            try {
                val entries = repository.entries(p, _ui.value.section, categoryId)
                _ui.value = _ui.value.copy(entries = entries, contentLoading = false)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(contentLoading = false, errorMessage = "Falha ao carregar conteúdo: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Favorites exist only for live channels; in other sections this call does nothing.
     */
    fun openFavorites() {
        if (_ui.value.section != CatalogSection.LIVE) return
        _ui.value = _ui.value.copy(
            showFavorites = true,
            selectedCategory = null,
            entries = emptyList(),
            selectedSeries = null,
            seriesEpisodes = emptyList(),
            errorMessage = null,
        )
    }

    /**
     * Toggles membership: add returns false when the id is already present, so the second call
     * removes it. Ids are stored as strings because SharedPreferences keeps string sets; the set
     * is saved asynchronously and then published.
     */
    fun toggleFavoriteChannel(entry: CatalogEntry) {
        if (_ui.value.section != CatalogSection.LIVE) return
        val favorites = _ui.value.favoriteChannelIds.toMutableSet()
        val id = entry.id.toString()
        if (!favorites.add(id)) favorites.remove(id)
        favoritePrefs.edit().putStringSet("live_channel_ids", favorites.toSet()).apply()
        _ui.value = _ui.value.copy(favoriteChannelIds = favorites)
    }

    /**
     * Live entries go only to the inline live player. Movies fill the inline catalog player and
     * clear any selected episode. Series open their episode list instead of playing.
     */
    fun selectEntry(entry: CatalogEntry) {
        val p = playback ?: return
        when (_ui.value.section) {
            CatalogSection.LIVE -> {
                _ui.value = _ui.value.copy(inlineLivePlayerItem = repository.livePlayerItem(p, entry))
                loadGuide(p, entry.id)
            }
            CatalogSection.MOVIES -> _ui.value = _ui.value.copy(
                inlineCatalogPlayerItem = repository.moviePlayerItem(p, entry),
                selectedMovieEntry = entry,
                selectedEpisode = null,
            )
            CatalogSection.SERIES -> {
                loadEpisodes(entry)
                return
            }
        }
    }

    /**
     * Moves the current inline item to the fullscreen player; without an inline item nothing
     * happens.
     */
    fun openInlineLiveFullscreen() {
        val item = _ui.value.inlineLivePlayerItem ?: return
        _ui.value = _ui.value.copy(playerItem = item)
    }

    /**
     * The series is selected before loading, so the detail view opens immediately with a loading
     * indicator; on error the series stays selected with an empty episode list.
     */
    private fun loadEpisodes(series: CatalogEntry) {
        val p = playback ?: return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(selectedSeries = series, seriesEpisodes = emptyList(), contentLoading = true, errorMessage = null)
            try {
                val episodes = repository.seriesEpisodes(p, series.id)
                _ui.value = _ui.value.copy(seriesEpisodes = episodes, contentLoading = false)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(contentLoading = false, errorMessage = "Falha ao carregar episódios: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Mirrors the movie branch of selectEntry: the episode becomes the selection and the movie
     * selection is cleared, so only one of the two is ever set here.
     */
    fun playEpisode(episode: SeriesEpisodeEntry) {
        val p = playback ?: return
        _ui.value = _ui.value.copy(
            inlineCatalogPlayerItem = repository.episodePlayerItem(p, episode),
            selectedMovieEntry = null,
            selectedEpisode = episode,
        )
    }

    fun openInlineCatalogFullscreen() {
        val item = _ui.value.inlineCatalogPlayerItem ?: return
        _ui.value = _ui.value.copy(playerItem = item)
    }

    /**
     * The library is refreshed right after a successful start, so the new item shows without
     * waiting for the five-second poll; success and failure are both reported through
     * errorMessage.
     */
    fun downloadMovie(entry: CatalogEntry) {
        val p = playback ?: return
        runCatching { repository.downloadMovie(p, entry) }
            .onSuccess {
                refreshOfflineLibraryInternal()
                _ui.value = _ui.value.copy(errorMessage = "Download iniciado. Acompanhe em Downloads.")
            }
            .onFailure { _ui.value = _ui.value.copy(errorMessage = "Não foi possível iniciar o download.") }
    }

    fun downloadEpisode(episode: SeriesEpisodeEntry) {
        val p = playback ?: return
        runCatching { repository.downloadEpisode(p, episode) }
            .onSuccess {
                refreshOfflineLibraryInternal()
                _ui.value = _ui.value.copy(errorMessage = "Download iniciado. Acompanhe em Downloads.")
            }
            .onFailure { _ui.value = _ui.value.copy(errorMessage = "Não foi possível iniciar o download.") }
    }

    /**
     * If the repository cannot build a player item, for example because the download is not
     * finished, a message is shown instead of opening the player.
     */
    fun playOffline(item: OfflineDownloadItem) {
        runCatching { repository.offlinePlayerItem(item) }
            .onSuccess { _ui.value = _ui.value.copy(playerItem = it) }
            .onFailure { _ui.value = _ui.value.copy(errorMessage = "Este download ainda não está disponível.") }
    }

    fun deleteOffline(item: OfflineDownloadItem) {
        repository.deleteOfflineDownload(item)
        refreshOfflineLibraryInternal()
    }

    /**
     * Reads the repository's lists directly on the calling thread; it is called by the polling
     * loop in init and after every download or recording change.
     */
    private fun refreshOfflineLibraryInternal() {
        _ui.value = _ui.value.copy(
            offlineDownloads = repository.offlineDownloads(),
            liveRecordings = repository.liveRecordings(),
        )
    }

    /**
     * Unlike downloads, this shows the repository's own failure message when it has one.
     */
    fun startLiveRecording(item: PlayerItem) {
        runCatching { repository.startLiveRecording(item) }
            .onSuccess {
                refreshOfflineLibraryInternal()
                _ui.value = _ui.value.copy(errorMessage = "Gravação iniciada.")
            }
            .onFailure { _ui.value = _ui.value.copy(errorMessage = it.message ?: "Não foi possível iniciar a gravação.") }
    }

    /**
     * Refreshes at once so the stopped state shows without waiting for the poll.
     */
    fun stopLiveRecording(recordingId: Long) {
        repository.stopLiveRecording(recordingId)
        refreshOfflineLibraryInternal()
    }

    fun playRecording(item: LiveRecordingItem) {
        runCatching { repository.recordingPlayerItem(item) }
            .onSuccess { _ui.value = _ui.value.copy(playerItem = it) }
            .onFailure { _ui.value = _ui.value.copy(errorMessage = "Esta gravação ainda não está disponível.") }
    }

    fun deleteRecording(item: LiveRecordingItem) {
        repository.deleteLiveRecording(item)
        refreshOfflineLibraryInternal()
    }

    /**
     * Deletes every offline download with its file; recordings stay.
     */
    fun clearOfflineCache() {
        repository.offlineDownloads().forEach(repository::deleteOfflineDownload)
        refreshOfflineLibraryInternal()
    }

    /**
     * Plays the completed download of the given movie or episode instead of its stream.
     */
    fun playOfflineCopy(item: PlayerItem) {
        val copy = repository.offlineCopyOf(item)
        if (copy == null) {
            _ui.value = _ui.value.copy(errorMessage = "Este download ainda não está disponível.")
        } else {
            playOffline(copy)
        }
    }

    /**
     * The running recording of the item's stream, or its movie or episode clip still waiting for
     * its end.
     */
    fun activeRecordingFor(item: PlayerItem): LiveRecordingItem? = repository.activeRecordingFor(item.url)

    fun startVodClip(item: PlayerItem, positionMs: Long) {
        runCatching { repository.startVodClip(item, positionMs) }
            .onSuccess {
                refreshOfflineLibraryInternal()
                _ui.value = _ui.value.copy(errorMessage = "Gravando trecho.")
            }
            .onFailure { _ui.value = _ui.value.copy(errorMessage = it.message ?: "Não foi possível gravar o trecho.") }
    }

    fun stopVodClip(recordingId: Long, positionMs: Long) {
        runCatching { repository.stopVodClip(recordingId, positionMs) }
            .onSuccess { _ui.value = _ui.value.copy(errorMessage = "Trecho concluído. Acompanhe em Downloads.") }
            .onFailure { _ui.value = _ui.value.copy(errorMessage = it.message ?: "Não foi possível concluir o trecho.") }
        refreshOfflineLibraryInternal()
    }

    /**
     * Opens the system share sheet with the app's name and the service's site, where it is had.
     */
    fun shareApp() {
        val name = appContext.getString(R.string.app_name)
        val site = Uri.parse(BuildConfig.API_BASE_URL).let { "${it.scheme}://${it.host}/" }
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, name)
            .putExtra(Intent.EXTRA_TEXT, "Assista com o $name: $site")
        appContext.startActivity(Intent.createChooser(send, "Compartilhar $name").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Caps the video height the full-screen player picks; null leaves the choice to the player.
     */
    fun selectPlaybackQuality(maxHeight: Int?) {
        _ui.value = _ui.value.copy(playbackMaxHeight = maxHeight)
    }

    fun setSubtitleTextSizeSp(sizeSp: Float) {
        _ui.value = _ui.value.copy(subtitleTextSizeSp = sizeSp)
    }

    /**
     * Loads the playing channel's guide; a failure leaves it empty. The day shown starts as today.
     */
    private fun loadGuide(playback: PlaybackDto, streamId: Int) {
        guideJob?.cancel()
        _ui.value = _ui.value.copy(guidePrograms = emptyList(), guideDate = LocalDate.now())
        guideJob = viewModelScope.launch {
            runCatching { repository.guide(playback, streamId) }
                .onSuccess { _ui.value = _ui.value.copy(guidePrograms = it) }
        }
    }

    fun selectGuideDate(date: LocalDate) {
        _ui.value = _ui.value.copy(guideDate = date)
    }

    /**
     * A program on air records the playing channel now until the program's end; a later one is
     * scheduled from its start to its end; an ended one can only be watched from catch-up.
     */
    fun recordGuideProgram(program: GuideProgram) {
        val channel = _ui.value.inlineLivePlayerItem ?: return
        val message = when (program.phaseAt(System.currentTimeMillis())) {
            GuidePhase.ENDED -> "Este programa já terminou. Use o catch-up."
            GuidePhase.ON_AIR -> runCatching {
                GuideAlarms.stopAt(appContext, repository.startLiveRecording(channel), program.endMs)
                refreshOfflineLibraryInternal()
            }.fold({ "Gravando até o fim do programa." }, { it.message ?: "Não foi possível iniciar a gravação." })
            GuidePhase.LATER -> {
                GuideAlarms.record(appContext, channel, program)
                "Gravação agendada."
            }
        }
        _ui.value = _ui.value.copy(errorMessage = message)
    }

    /**
     * At the program's start a notification with its title is posted.
     */
    fun reminderGuideProgram(program: GuideProgram) {
        val later = program.phaseAt(System.currentTimeMillis()) == GuidePhase.LATER
        if (later) GuideAlarms.remind(appContext, program)
        _ui.value = _ui.value.copy(errorMessage = if (later) "Lembrete criado." else "Este programa já começou.")
    }

    /**
     * Plays an ended program from the panel's archive full screen and keeps it as a bookmark, the
     * newest first.
     */
    fun playCatchup(program: GuideProgram) {
        val p = playback ?: return
        if (!program.hasArchive || program.phaseAt(System.currentTimeMillis()) != GuidePhase.ENDED) {
            _ui.value = _ui.value.copy(errorMessage = "Este programa não está disponível no catch-up.")
            return
        }
        val item = repository.catchupPlayerItem(p, program)
        val bookmark = CatchupBookmark(System.currentTimeMillis(), program.title, program.startMs, item.url)
        saveCatchupBookmarks(listOf(bookmark) + _ui.value.catchupBookmarks.filterNot { it.url == item.url })
        _ui.value = _ui.value.copy(playerItem = item)
    }

    fun playCatchupBookmark(bookmark: CatchupBookmark) {
        _ui.value = _ui.value.copy(playerItem = PlayerItem(bookmark.title, bookmark.url, isLive = false))
    }

    fun deleteCatchupBookmark(bookmark: CatchupBookmark) {
        saveCatchupBookmarks(_ui.value.catchupBookmarks.filterNot { it.id == bookmark.id })
    }

    private fun loadCatchupBookmarks(): List<CatchupBookmark> = catchupPrefs.getString("bookmarks", null)
        ?.let { runCatching { Gson().fromJson<List<CatchupBookmark>>(it, object : TypeToken<List<CatchupBookmark>>() {}.type) }.getOrNull() }
        .orEmpty()

    private fun saveCatchupBookmarks(bookmarks: List<CatchupBookmark>) {
        catchupPrefs.edit().putString("bookmarks", Gson().toJson(bookmarks)).apply()
        _ui.value = _ui.value.copy(catchupBookmarks = bookmarks)
    }

    fun closePlayer() {
        _ui.value = _ui.value.copy(playerItem = null)
    }

    /**
     * Unwinds one level per call in a fixed order: fullscreen player, then series episodes, then
     * favorites, then category entries. With none of these open it does nothing, so leaving the
     * section is up to the caller.
     */
    fun back() {
        when {
            _ui.value.playerItem != null -> _ui.value = _ui.value.copy(playerItem = null)
            _ui.value.selectedSeries != null -> _ui.value = _ui.value.copy(selectedSeries = null, seriesEpisodes = emptyList())
            _ui.value.showFavorites -> _ui.value = _ui.value.copy(showFavorites = false)
            _ui.value.selectedCategory != null -> _ui.value = _ui.value.copy(selectedCategory = null, entries = emptyList())
        }
    }

    /**
     * Defaults to the current section, but callers pass LIVE explicitly after a list change. It
     * goes through categoriesCached, so a reload within five minutes makes no request, and an
     * active 429 cooldown surfaces here as an error.
     */
    private fun loadCategories(section: CatalogSection = _ui.value.section) {
        val p = playback ?: return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                contentLoading = true,
                errorMessage = null
            )

            try {
                val categories = categoriesCached(p, section)
                // The user may have chosen another section while the request was in flight.
                if (_ui.value.section != section) return@launch

                val cachedCounts = loadCachedCounts(section)

                searchIndexJob?.cancel()

                // catalogReady is false for an empty category list, so the screen can tell an
                // empty catalog from a loaded one. Counts come from the preference cache, not from
                // the server.
                _ui.value = _ui.value.copy(
                    categories = categories,
                    categoryPreviews = emptyMap(),
                    liveCategoryCounts = cachedCounts.first,
                    liveTotalCount = cachedCounts.second,
                    searchResults = emptyList(),
                    contentLoading = false,
                    catalogReady = categories.isNotEmpty(),
                )

                loadSectionSearchIndex(p, section, categories)

                // Carga leve: posters das primeiras categorias em uma etapa assíncrona.
                loadCategoryPreviewsLight(p, section, categories)
            } catch (e: Exception) {
                // Pulls the status and request path for the log; the path exists only for HTTP
                // errors and otherwise falls back to desconhecido.
                val statusCode = (e as? HttpException)?.code()
                val full = (e as? HttpException)?.response()?.raw()?.request?.url?.encodedPath ?: "desconhecido"
                Log.e(
                    "ZALRANIX_CATEGORIES",
                    if (e is HttpException) {
                        "Falha HTTP ao carregar categorias; seção=$section; status=${e.code()}; caminho=$full"
                    } else {
                        "Falha ao carregar categorias; seção=$section; tipo=${e.javaClass.simpleName}"
                    },
                    e
                )
                // Examples: a 404 shows HTTP 404, a 429 shows the rate-limit text, and a cooldown
                // or network error, which has no status, shows its own message or class name.
                val message = when (statusCode) {
                    429 -> "HTTP 429 — limite de requisições; aguarde antes de tentar novamente."
                    null -> e.message ?: e.javaClass.simpleName
                    else -> "HTTP $statusCode"
                }

                _ui.value = _ui.value.copy(
                    contentLoading = false,
                    catalogReady = false,
                    errorMessage = "Falha ao carregar categorias: $message"
                )
            }
        }
    }

    /**
     * Builds a section's search index one category at a time, publishing the growing list into the
     * UI state with searchIndexLoading set until every category is done.
     */
    private fun loadSectionSearchIndex(
        playback: PlaybackDto,
        section: CatalogSection,
        categories: List<XtreamCategory>,
    ) {
        searchIndexJob?.cancel()
        searchIndexJob = viewModelScope.launch {
            val collected = mutableListOf<CatalogEntry>()
            // Entries per category id, kept as the section's cached counts once the index is built.
            val counts = mutableMapOf<String, Int>()
            for (category in categories) {
                // Stop as soon as the user switches section, so entries from another section never
                // land in the results.
                if (_ui.value.section != section) return@launch
                // Categories without an id are skipped.
                val id = category.categoryId ?: continue
                // A failed fetch is ignored and the loop continues with the next category.
                runCatching { repository.entries(playback, section, id) }
                    .onSuccess {
                        collected += it
                        counts[id] = it.size
                    }
                // Checked again because the fetch suspends and the section may have changed meanwhile.
                if (_ui.value.section != section) return@launch
                // Entries found in several categories appear once, keeping the first copy.
                _ui.value = _ui.value.copy(
                    searchResults = collected.distinctBy { entry -> entry.id },
                    searchIndexLoading = true
                )
                // Pequena pausa entre uma categoria e a seguinte.
                delay(60)
            }
            // Clear the loading flag only if the section did not change during the final pause.
            if (_ui.value.section == section) {
                val results = collected.distinctBy { entry -> entry.id }
                saveCachedCounts(section, counts, results.size)
                _ui.value = _ui.value.copy(
                    searchResults = results,
                    searchIndexLoading = false,
                    liveCategoryCounts = counts,
                    liveTotalCount = results.size,
                )
            }
        }
    }

    /**
     * Fetches up to five entries with images for each of the first six categories, one at a time
     * with 120 ms between requests. It stops as soon as the user leaves the section or opens a
     * category, and each non-empty result is published as a new immutable map, so collectors see
     * every step.
     */
    private fun loadCategoryPreviewsLight(
        playback: PlaybackDto,
        section: CatalogSection,
        categories: List<XtreamCategory>,
    ) {
        categoryPreviewJob?.cancel()
        categoryPreviewJob = viewModelScope.launch {
            // Starts from the previews already in state, which the caller has just emptied, and
            // accumulates results across iterations.
            val builtPreviews = _ui.value.categoryPreviews.toMutableMap()
            categories.take(6).forEach { category ->
                if (_ui.value.section != section || _ui.value.selectedCategory != null) return@launch
                // Categories without an id still count toward the six taken above.
                val id = category.categoryId ?: return@forEach
                // A failing category is treated as having no previews, so one bad category does
                // not stop the rest.
                val preview = runCatching {
                    repository.entries(playback, section, id)
                        .filter { !it.imageUrl.isNullOrBlank() }
                        .take(5)
                }.getOrDefault(emptyList())

                // Checked again after the request, because the section may have changed while it
                // was in flight.
                if (_ui.value.section != section) return@launch
                if (preview.isNotEmpty()) {
                    builtPreviews[id] = preview
                    _ui.value = _ui.value.copy(categoryPreviews = builtPreviews.toMap())
                }
                delay(120)
            }
        }
    }

    /**
     * Loads the three Home rows in sequence (LIVE, then MOVIES, then SERIES) and publishes each as
     * it arrives. A failing section, including one in category cooldown, leaves its row empty
     * without affecting the others.
     */
    private fun loadHomePreviews(playback: PlaybackDto) {
        viewModelScope.launch {
            val live = runCatching {
                previewFor(playback, CatalogSection.LIVE)
            }.getOrDefault(emptyList())
            _ui.value = _ui.value.copy(liveDisplayEntries = live)

            val movies = runCatching {
                previewFor(playback, CatalogSection.MOVIES)
            }.getOrDefault(emptyList())
            _ui.value = _ui.value.copy(moviesDisplayEntries = movies)

            val series = runCatching {
                previewFor(playback, CatalogSection.SERIES)
            }.getOrDefault(emptyList())
            _ui.value = _ui.value.copy(seriesDisplayEntries = series)
        }
    }

    /**
     * Returns the first non-empty batch from the first three categories: up to six entries with
     * images, deduplicated by id. Example: if the first category has no images and the second has
     * eight, six from the second are returned. Exceptions from categoriesCached reach the caller.
     */
    private suspend fun previewFor(playback: PlaybackDto, section: CatalogSection): List<CatalogEntry> {
        val categories = categoriesCached(playback, section)
        categories.take(3).forEach { category ->
            val id = category.categoryId ?: return@forEach
            val preview = runCatching {
                repository.entries(playback, section, id)
                    .filter { !it.imageUrl.isNullOrBlank() }
                    .take(6)
            }.getOrDefault(emptyList())
            if (preview.isNotEmpty()) return preview.distinctBy { it.id }
        }
        return emptyList()
    }

    /**
     * Has three outcomes: no account means the device waits for pairing, an inactive account shows
     * renewal details, and an active one records entitlement, resolves the default list and loads
     * the catalog. Exceptions propagate to resume, connect or refresh, which handle them.
     */
    private suspend fun refreshStatus() {
        val status = repository.status()
        val account = status.account
        // Playback is cleared in both inactive cases, so catalog and playback actions stop until
        // an active account returns.
        if (account == null || !account.active) {
            playback = null
            if (account == null) {
                _ui.value = _ui.value.copy(
                    loading = false,
                    account = null,
                    supportCode = status.supportCode,
                    username = null,
                    renewalUrl = null,
                    playbackReady = false,
                    connected = true,
                    categories = emptyList(),
                    entries = emptyList(),
                    seriesEpisodes = emptyList(),
                    playerItem = null,
                    offlineDownloads = repository.offlineDownloads(),
                    liveRecordings = repository.liveRecordings(),
                    offlineLibraryAvailable = false,
                    errorMessage = "Aguardando o vendedor vincular este dispositivo à sua assinatura."
                )
                return
            }
            val renewal = repository.renewal()
            _ui.value = _ui.value.copy(
                loading = false,
                account = account,
                supportCode = status.supportCode,
                renewalUrl = renewal.renewalUrl,
                playbackReady = false,
                connected = true,
                categories = emptyList(),
                entries = emptyList(),
                seriesEpisodes = emptyList(),
                playerItem = null,
                offlineDownloads = repository.offlineDownloads(),
                liveRecordings = repository.liveRecordings(),
                offlineLibraryAvailable = false,
                errorMessage = if (account.expired) "Seu acesso expirou." else null
            )
            return
        }

        // Stores the remaining seconds so resume can check offline access later without a network.
        repository.rememberOfflineEntitlement(account.remainingSeconds)

        var access = repository.access()

        // Na primeira vez, seleciona como padrão a lista ativa de menor posição.
        if (!defaultListInitialized) {
            // Picks the active list with the smallest position. Example: active lists at positions
            // 3 and 1 give the one at 1, whatever their order in the response. With no active list
            // the step is skipped and defaultListInitialized stays false.
            val firstActiveList = access.lists.filter { it.active }.sortedBy { it.position }.firstOrNull()
            if (firstActiveList != null) {
                val currentSelected = access.selectedListId
                if (currentSelected == null || currentSelected != firstActiveList.id) {
                    // A failed select call counts as unconfirmed instead of throwing. Success is
                    // trusted only after a fresh access shows the chosen id as selected.
                    val selected = runCatching { repository.selectList(firstActiveList.id) }.getOrNull()
                    if (selected?.success == true) {
                        access = repository.access()
                        defaultListInitialized = access.selectedListId == firstActiveList.id
                    }
                    if (!defaultListInitialized) {
                        Log.e("ZALRANIX_LISTS", "Não foi possível confirmar a lista padrão; id=${firstActiveList.id}")
                        // Forcing failure keeps playback from starting on a list other than the
                        // default; the flag stays false, so the next refreshStatus tries again.
                        access = access.copy(success = false, playback = null)
                    }
                } else {
                    defaultListInitialized = true
                }
            }
        }

        Log.d("ZALRANIX_LISTS", "GET access/: success=${access.success}; quantidade=${access.lists.size}; listas=${access.lists.sortedBy { it.position }.map { "${it.position}:${it.id}:${it.name}" }}; selecionada=${access.selectedListId}")

        playback = access.playback
        // Playback needs both the success flag and credentials; if either is missing, the catalog
        // stays unloaded and an explanatory message is shown.
        val playbackReady = access.success && access.playback != null

        _ui.value = _ui.value.copy(
            loading = false,
            account = account,
            supportCode = status.supportCode,
            username = access.playback?.username,
            playbackReady = playbackReady,
            connected = true,
            lists = access.lists.filter { it.active },
            selectedListId = access.selectedListId,
            listSwitching = false,
            errorMessage = if (playbackReady) null else if (!defaultListInitialized && access.lists.isNotEmpty()) "Não foi possível confirmar a lista padrão. Tente atualizar o acesso." else "A lista foi selecionada, mas o acesso não está disponível.",
        )

        // Cached live counts appear immediately. Home previews and live categories are then
        // fetched in their own coroutines, both sharing the category cache through
        // categoriesCached.
        if (playbackReady) {
            val cachedCounts = loadCachedCounts(CatalogSection.LIVE)
            _ui.value = _ui.value.copy(
                liveCategoryCounts = cachedCounts.first,
                liveTotalCount = cachedCounts.second,
            )
            // Prévias da Home e categorias ao vivo.
            loadHomePreviews(access.playback)
            // Aguarda um instante e recarrega as categorias ao vivo.
            viewModelScope.launch {
                delay(250)
                loadCategories(CatalogSection.LIVE)
            }
        }
    }
}
