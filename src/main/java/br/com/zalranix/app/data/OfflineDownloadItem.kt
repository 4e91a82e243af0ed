/*
 * Holds one offline download's title, image, kind, file path and creation time with its progress;
 * status, counts and failure reason default to a queued item with nothing received yet.
 */
package br.com.zalranix.app.data

data class OfflineDownloadItem(
    val downloadId: Long,
    val title: String,
    val imageUrl: String?,
    val kind: String,
    val filePath: String,
    val createdAt: Long,
    val sourceKey: String = "",
    val status: OfflineDownloadStatus = OfflineDownloadStatus.QUEUED,
    val progress: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val errorMessage: String? = null
)
