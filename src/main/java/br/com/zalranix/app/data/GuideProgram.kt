/*
 * One program of a live channel's guide, with its start and end in epoch milliseconds.
 */
package br.com.zalranix.app.data

data class GuideProgram(
    val streamId: Int,
    val title: String,
    val description: String,
    val startMs: Long,
    val endMs: Long,
    val hasArchive: Boolean,
)
