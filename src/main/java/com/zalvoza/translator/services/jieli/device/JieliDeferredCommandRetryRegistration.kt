/*
 * The outcome of registering a deferred command: new, already in progress, or already finished
 * with its stored result.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseResult

internal sealed interface JieliDeferredCommandRetryRegistration {
    data object Accepted : JieliDeferredCommandRetryRegistration
    data object DuplicatePending : JieliDeferredCommandRetryRegistration
    /**
     * Carries the earlier result so it can be returned again.
     */
    data class DuplicateCompleted(
        val result: AppRecognitionDeviceResponseResult,
    ) : JieliDeferredCommandRetryRegistration
}
