/*
 * Ignores its argument and always returns null, whatever it is given.
 */
package br.com.zalranix.app.ui

object LiveCategoryListNoContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
