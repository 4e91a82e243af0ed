/*
 * Ignores its argument and always returns null, for any input.
 */
package br.com.zalranix.app.ui

object LiveChannelListNoContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
