/*
 * Adapts the correction screen to the app's recognition session contract in correction mode,
 * forwarding start, stop and cancel to the owner's view model and ignoring the lifecycle ID.
 */
package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.features.expression.correction.screen.CorrectionExpressionContentOwner
import com.zalvoza.translator.services.recognition.AppRecognitionMode
import com.zalvoza.translator.services.recognition.AppRecognitionSessionAdapting
import com.zalvoza.translator.services.recognition.AppRecognitionSessionStartDecision
import com.zalvoza.translator.services.recognition.Correction

class CorrectionExpressionRecognitionSessionAdapter(
    private val owner: CorrectionExpressionContentOwner,
) : AppRecognitionSessionAdapting {
    override val mode = AppRecognitionMode.Correction

    override suspend fun canStartRecognition(): AppRecognitionSessionStartDecision {
        // Correction never refuses a start here.
        return AppRecognitionSessionStartDecision.Allowed
    }

    override suspend fun startRecognition(lifecycleID: String): Boolean {
        owner.viewModel.startRecognition()
        // Reports success as soon as the view model call returns, without checking whether
        // recognition really began.
        return true
    }

    override fun stopRecognition(lifecycleID: String) {
        owner.viewModel.stopRecognition()
    }

    override fun cancelRecognition(lifecycleID: String) {
        owner.viewModel.cancel()
    }
}
