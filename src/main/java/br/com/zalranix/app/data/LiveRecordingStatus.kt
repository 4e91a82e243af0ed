/*
 * States a recording can be in; LiveRecordingItem defaults to RECORDING.
 */
package br.com.zalranix.app.data

enum class LiveRecordingStatus {
    RECORDING,
    COMPLETE,
    FAILED
}
