/*
 * Binds one category to onCategory as a no-argument click handler that passes it on invoke.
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
