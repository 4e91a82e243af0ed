/*
 * Ignores its argument and always returns null, whatever it is given.
 */
package br.com.zalranix.app.ui

object LiveCategoryListItemsDefault1 : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
