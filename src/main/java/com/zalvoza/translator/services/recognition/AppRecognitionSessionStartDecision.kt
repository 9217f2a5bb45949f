/*
 * Decision a session adapter returns before starting: allowed, or rejected with a message.
 */
package com.zalvoza.translator.services.recognition

sealed class AppRecognitionSessionStartDecision {
    data object Allowed : AppRecognitionSessionStartDecision()

    data class Rejected(
        val message: String,
    ) : AppRecognitionSessionStartDecision()
}
