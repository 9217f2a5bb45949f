/*
 * Outcomes of releasing a capture: stopped, timed out, or failed with an optional message.
 */
package com.zalvoza.translator.services.recognition

sealed interface JieliCaptureReleaseResult {
    data object Stopped : JieliCaptureReleaseResult
    data object TimedOut : JieliCaptureReleaseResult
    data class Failed(val message: String? = null) : JieliCaptureReleaseResult
}
