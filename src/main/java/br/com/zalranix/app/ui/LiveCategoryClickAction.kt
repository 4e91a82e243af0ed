/*
 * Click callback bound to one category; invoking it passes that stored category to onCategory.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.XtreamCategory

internal class LiveCategoryClickAction(
    private val onCategory: (XtreamCategory) -> Unit,
    private val category: XtreamCategory,
) : Function0<Unit> {

    override fun invoke() {
        onCategory(category)
    }
}
