/*
 * Applies the contentType function to the category at the given index; invalid indices throw.
 */
package br.com.zalranix.app.ui

import br.com.zalranix.app.data.XtreamCategory

class LiveCategoryListContentType(
    private val contentType: (XtreamCategory) -> Any?,
    private val items: List<XtreamCategory>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
