/*
 * Discards recognition mode events: start, stop and start-failure calls return Unit without
 * touching their arguments, and the object holds no state.
 */
package com.zalvoza.translator.shared.observability

object NoopAppRecognitionAnalyticsTracker : AppRecognitionAnalyticsTracking {
    override fun trackModeStarted(
        modeID: String,
        deviceSerialNumber: String,
        sourceLanguage: String?,
        targetLanguage: String?,
    ) = Unit
    override fun trackModeStopped(modeID: String, deviceSerialNumber: String, durationMilliseconds: Long) = Unit
    override fun trackModeStartFailed(modeID: String, deviceSerialNumber: String) = Unit
}
