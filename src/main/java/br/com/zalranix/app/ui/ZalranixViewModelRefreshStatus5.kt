/*
 * Re-fetches live categories after a brief pause; being suspending, it returns only after that
 * reload call finishes.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.CatalogSection
import kotlinx.coroutines.delay

/** Aguarda um instante e recarrega as categorias ao vivo. */
private suspend fun ZalranixViewModel.refreshStatus() {
    delay(250)
    loadCategories(CatalogSection.LIVE)
}
