/*
 * Ignores its argument and always returns null, whatever item it receives.
 */
package br.com.zalranix.app.ui

// Default key/content type for lazy list items: no value.
internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
