/*
 * Sealed outcome of a lifecycle preflight check: either allowed, or rejected with a message.
 */
package com.zalvoza.translator.services.recognition

sealed class AppRecognitionLifecyclePreflightResult {
    data object Allowed : AppRecognitionLifecyclePreflightResult()

    data class Rejected(
        val message: String,
    ) : AppRecognitionLifecyclePreflightResult()
}
