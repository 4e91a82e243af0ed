/*
 * Builds a section's search index one category at a time, publishing the growing list into the UI
 * state with searchIndexLoading set until every category is done.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.CatalogEntry
import br.com.zalranix.app.data.CatalogSection
import br.com.zalranix.app.data.PlaybackDto
import br.com.zalranix.app.data.XtreamCategory
import kotlinx.coroutines.delay

private suspend fun ZalranixViewModel.loadSectionSearchIndex(
    categories: List<XtreamCategory>,
    section: CatalogSection,
    playback: PlaybackDto
) {
    val collected = mutableListOf<CatalogEntry>()
    for (category in categories) {
        // Stop as soon as the user switches section, so entries from another section never land in
        // the results.
        if (_ui.value.section != section) return
        // Categories without an id are skipped.
        val id = category.categoryId ?: continue
        // A failed fetch is ignored and the loop continues with the next category.
        runCatching { repository.entries(playback, section, id) }
            .onSuccess { collected += it }
        // Checked again because the fetch suspends and the section may have changed meanwhile.
        if (_ui.value.section != section) return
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
        _ui.value = _ui.value.copy(
            searchResults = collected.distinctBy { entry -> entry.id },
            searchIndexLoading = false
        )
    }
}
