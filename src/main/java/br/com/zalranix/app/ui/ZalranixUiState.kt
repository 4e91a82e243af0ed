/*
 * Holds everything the app's screens show as one immutable value: account and device details,
 * subscription lists, catalog section, categories and entries, series episodes, player targets,
 * downloads, recordings, favorites and a message.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.AccountStateDto
import br.com.zalranix.app.data.CatalogEntry
import br.com.zalranix.app.data.CatalogSection
import br.com.zalranix.app.data.CatchupBookmark
import br.com.zalranix.app.data.GuideProgram
import br.com.zalranix.app.data.LiveRecordingItem
import br.com.zalranix.app.data.OfflineDownloadItem
import br.com.zalranix.app.data.PlayerItem
import br.com.zalranix.app.data.SeriesEpisodeEntry
import br.com.zalranix.app.data.SubscriptionListDto
import br.com.zalranix.app.data.XtreamCategory
import java.time.LocalDate

/**
 * All fields are val, so any change means a new instance, usually made with the data class copy,
 * and equality compares every field. The defaults describe the screen before anything arrives:
 * loading is true, section is LIVE, every list, map and set is empty, and every selection or
 * player item is null. Nothing here checks that fields agree, such as selectedListId being in
 * lists or selectedCategory being in categories. Whoever builds the state must keep that.
 * categoryPreviews and liveCategoryCounts are keyed by String, not by XtreamCategory.
 */
data class ZalranixUiState(
    val loading: Boolean = true,
    val deviceId: String = "",
    val account: AccountStateDto? = null,
    val supportCode: String? = null,
    val username: String? = null,
    val renewalUrl: String? = null,
    val playbackReady: Boolean = false,
    val connected: Boolean = false,
    val lists: List<SubscriptionListDto> = emptyList(),
    val selectedListId: Long? = null,
    val listSwitching: Boolean = false,
    val section: CatalogSection = CatalogSection.LIVE,
    val categories: List<XtreamCategory> = emptyList(),
    val selectedCategory: XtreamCategory? = null,
    val entries: List<CatalogEntry> = emptyList(),
    val liveDisplayEntries: List<CatalogEntry> = emptyList(),
    val moviesDisplayEntries: List<CatalogEntry> = emptyList(),
    val seriesDisplayEntries: List<CatalogEntry> = emptyList(),
    val categoryPreviews: Map<String, List<CatalogEntry>> = emptyMap(),
    val liveCategoryCounts: Map<String, Int> = emptyMap(),
    val liveTotalCount: Int? = null,
    val searchResults: List<CatalogEntry> = emptyList(),
    val selectedSeries: CatalogEntry? = null,
    val seriesEpisodes: List<SeriesEpisodeEntry> = emptyList(),
    val playerItem: PlayerItem? = null,
    val inlineLivePlayerItem: PlayerItem? = null,
    val inlineCatalogPlayerItem: PlayerItem? = null,
    val selectedMovieEntry: CatalogEntry? = null,
    val selectedEpisode: SeriesEpisodeEntry? = null,
    val offlineDownloads: List<OfflineDownloadItem> = emptyList(),
    val liveRecordings: List<LiveRecordingItem> = emptyList(),
    val offlineLibraryAvailable: Boolean = false,
    val contentLoading: Boolean = false,
    val catalogReady: Boolean = false,
    val searchIndexLoading: Boolean = false,
    val favoriteChannelIds: Set<String> = emptySet(),
    val showFavorites: Boolean = false,
    val guidePrograms: List<GuideProgram> = emptyList(),
    val guideDate: LocalDate? = null,
    val catchupBookmarks: List<CatchupBookmark> = emptyList(),
    val playbackMaxHeight: Int? = null,
    val subtitleTextSizeSp: Float = 18f,
    val errorMessage: String? = null,
)
