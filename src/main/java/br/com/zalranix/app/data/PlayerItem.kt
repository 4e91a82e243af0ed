/*
 * Holds one playable entry: display title, stream URL and a live flag.
 */
package br.com.zalranix.app.data

data class PlayerItem(
    val title: String,
    val url: String,
    val isLive: Boolean,
)
