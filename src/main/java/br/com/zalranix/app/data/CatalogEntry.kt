/*
 * Immutable catalog item with optional image, subtitle and container extension.
 */
package br.com.zalranix.app.data

data class CatalogEntry(
    val id: Int,
    val title: String,
    val imageUrl: String?,
    val subtitle: String? = null,
    val containerExtension: String? = null
)
