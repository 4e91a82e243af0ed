/*
 * Binds one category to the callback, so each call passes that same category along.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.XtreamCategory

internal class CategoryClickAction(
    private val onCategory: (XtreamCategory) -> Unit,
    private val category: XtreamCategory,
) : () -> Unit {
    override fun invoke() {
        onCategory(category)
    }
}
