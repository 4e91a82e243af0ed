/*
 * Immutable record of one recording: its file, source, progress counters and outcome. A new item
 * starts as RECORDING with zero bytes and zero duration.
 */
package br.com.zalranix.app.data

data class LiveRecordingItem(
    val recordingId: Long,
    val title: String,
    val filePath: String,
    val createdAt: Long,
    val sourceUrl: String,
    val status: LiveRecordingStatus = LiveRecordingStatus.RECORDING,
    val bytes: Long = 0L,
    val durationMs: Long = 0L,
    val error: String? = null,
    val contentType: String? = null,
    /**
     * Optional clip start/end offsets in milliseconds; null when not set.
     */
    val clipStartMs: Long? = null,
    val clipEndMs: Long? = null
)
