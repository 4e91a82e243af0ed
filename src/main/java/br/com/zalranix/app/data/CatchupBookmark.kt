/*
 * A catch-up program the user played, kept so it can be played again from the guide.
 */
package br.com.zalranix.app.data

data class CatchupBookmark(
    val id: Long,
    val title: String,
    val startMs: Long,
    val url: String,
)
