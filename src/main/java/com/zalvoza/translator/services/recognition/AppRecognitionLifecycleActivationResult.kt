/*
 * Carries the outcome of activating a recognition lifecycle: either the accepted lifecycle or a
 * rejection message.
 */
package com.zalvoza.translator.services.recognition

data class AppRecognitionLifecycleActivationResult(
    val lifecycle: AppRecognitionLifecycle?,
    val rejectionMessage: String?,
) {
    /**
     * Acceptance depends only on lifecycle being non-null, so a result built directly with both
     * fields null counts as rejected and has no message.
     */
    val isAccepted: Boolean
        get() = lifecycle != null

    companion object {
        fun accepted(lifecycle: AppRecognitionLifecycle): AppRecognitionLifecycleActivationResult {
            return AppRecognitionLifecycleActivationResult(
                lifecycle = lifecycle,
                rejectionMessage = null,
            )
        }

        fun rejected(message: String): AppRecognitionLifecycleActivationResult {
            return AppRecognitionLifecycleActivationResult(
                lifecycle = null,
                rejectionMessage = message,
            )
        }
    }
}
