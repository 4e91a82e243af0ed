/*
 * Holds everything the app's screens show as one immutable value: account and device details,
 * subscription lists, catalog section, categories and entries, series episodes, player targets,
 * downloads, recordings, favorites and a message.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.AccountStateDto
import br.com.zalranix.app.data.CatalogEntry
import br.com.zalranix.app.data.CatalogSection
import br.com.zalranix.app.data.LiveRecordingItem
import br.com.zalranix.app.data.OfflineDownloadItem
import br.com.zalranix.app.data.PlayerItem
import br.com.zalranix.app.data.SeriesEpisodeEntry
import br.com.zalranix.app.data.SubscriptionListDto
import br.com.zalranix.app.data.XtreamCategory

/**
 * All fields are val, so any change means a new instance, usually made with the data class copy,
 * and equality compares every field. The defaults describe the screen before anything arrives:
 * loading is true, section is LIVE, every list, map and set is empty, and every selection or
 * player item is null. Nothing here checks that fields agree, such as selectedListId being in
 * availableLists or selectedCategory being in categories. Whoever builds the state must keep that.
 * categoryPreviews and categoryCounts are keyed by String, not by XtreamCategory.
 */
data class ZalranixUiState(
    val loading: Boolean = true,
    val deviceId: String = "",
    val account: AccountStateDto? = null,
    val supportCode: String? = null,
    val sigmaUsername: String? = null,
    val renewalUrl: String? = null,
    val playbackReady: Boolean = false,
    val connected: Boolean = false,
    val availableLists: List<SubscriptionListDto> = emptyList(),
    val selectedListId: Long? = null,
    val listSwitching: Boolean = false,
    val section: CatalogSection = CatalogSection.LIVE,
    val categories: List<XtreamCategory> = emptyList(),
    val selectedCategory: XtreamCategory? = null,
    val entries: List<CatalogEntry> = emptyList(),
    val homeLivePreview: List<CatalogEntry> = emptyList(),
    val homeMoviesPreview: List<CatalogEntry> = emptyList(),
    val homeSeriesPreview: List<CatalogEntry> = emptyList(),
    val categoryPreviews: Map<String, List<CatalogEntry>> = emptyMap(),
    val categoryCounts: Map<String, Int> = emptyMap(),
    val cachedSectionTotal: Int? = null,
    val sectionEntries: List<CatalogEntry> = emptyList(),
    val selectedSeries: CatalogEntry? = null,
    val episodes: List<SeriesEpisodeEntry> = emptyList(),
    val playerItem: PlayerItem? = null,
    val inlineLivePlayerItem: PlayerItem? = null,
    val inlineCatalogPlayerItem: PlayerItem? = null,
    val inlineMovieEntry: CatalogEntry? = null,
    val inlineEpisodeEntry: SeriesEpisodeEntry? = null,
    val downloads: List<OfflineDownloadItem> = emptyList(),
    val recordings: List<LiveRecordingItem> = emptyList(),
    val offlineMode: Boolean = false,
    val catalogLoading: Boolean = false,
    val searchIndexLoading: Boolean = false,
    val favoriteChannelIds: Set<String> = emptySet(),
    val showFavorites: Boolean = false,
    val message: String? = null,
)
