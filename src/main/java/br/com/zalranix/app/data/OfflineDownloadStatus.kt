/*
 * Lifecycle states of an offline download; new items default to QUEUED.
 */
package br.com.zalranix.app.data

enum class OfflineDownloadStatus { QUEUED, DOWNLOADING, COMPLETE, FAILED, PAUSED }
