/*
 * Immutable record for one activation; didStart starts false, so marking it as started means
 * making a copy.
 */
package com.zalvoza.translator.services.recognition

private data class PendingActivation(
    val lifecycle: AppRecognitionLifecycle,
    val command: AppRecognitionDeviceCommand?,
    val suppressedSourceMode: AppRecognitionMode?,
    val response: AppRecognitionDeviceResponseSending?,
    val didStart: Boolean = false,
) {
    fun suppressesStop(
        sourceMode: AppRecognitionMode,
        policy: AppRecognitionDeviceCommandPolicy,
    ): Boolean {
        // Only this lifecycle's mode counts as the target; the policy decides whether switching
        // from sourceMode skips stopping it.
        return policy.switchSuppressesSourceStop(sourceMode, lifecycle.mode)
    }
}
