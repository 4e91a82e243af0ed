/*
 * Provides one shared function that maps every item to null.
 */
package br.com.zalranix.app.ui

// Default per-item content type: none
object NoItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
