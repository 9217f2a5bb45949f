/*
 * Bridges the app-wide recognition session contract to an ExpressionModeContent, with the mode
 * supplied by the caller instead of fixed. Start, stop and cancel all delegate to the content and
 * ignore the lifecycle ID.
 */
package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.services.recognition.AppRecognitionMode
import com.zalvoza.translator.services.recognition.AppRecognitionSessionAdapting
import com.zalvoza.translator.services.recognition.AppRecognitionSessionStartDecision

internal class LegacyExpressionModeRecognitionSessionAdapter(
    override val mode: AppRecognitionMode,
    private val content: ExpressionModeContent,
) : AppRecognitionSessionAdapting {
    /**
     * Starting is always permitted; no precondition is checked before startRecognition.
     */
    override suspend fun canStartRecognition(): AppRecognitionSessionStartDecision =
        AppRecognitionSessionStartDecision.Allowed

    /**
     * The result is whatever content.startRecognition reports, so a false from the content goes
     * straight back to the caller.
     */
    override suspend fun startRecognition(
        lifecycleID: String,
    ): Boolean = content.startRecognition()

    override fun stopRecognition(
        lifecycleID: String,
    ) {
        content.stopRecognition()
    }

    // Legacy content has no separate cancel action, so cancelling stops recognition.
    override fun cancelRecognition(
        lifecycleID: String,
    ) {
        content.stopRecognition()
    }

}
