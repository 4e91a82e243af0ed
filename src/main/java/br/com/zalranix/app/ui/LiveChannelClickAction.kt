/*
 * Click callback bound to one entry; invoking it passes that stored entry to onEntry.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.CatalogEntry

internal class LiveChannelClickAction(
    private val onEntry: (CatalogEntry) -> Unit,
    private val entry: CatalogEntry,
) : Function0<Unit> {

    override fun invoke() {
        onEntry(entry)
    }
}
