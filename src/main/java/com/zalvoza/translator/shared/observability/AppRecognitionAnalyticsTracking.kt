/*
 * Declares recognition-mode analytics callbacks for a start, a failed start and a stop with its
 * duration, each keyed by mode ID and device serial number.
 */
package com.zalvoza.translator.shared.observability

interface AppRecognitionAnalyticsTracking {
    fun trackModeStarted(
        modeID: String,
        deviceSerialNumber: String,
        sourceLanguage: String? = null,
        targetLanguage: String? = null,
    )

    fun trackModeStartFailed(
        modeID: String,
        deviceSerialNumber: String,
    )

    fun trackModeStopped(
        modeID: String,
        deviceSerialNumber: String,
        durationMilliseconds: Long,
    )
}
