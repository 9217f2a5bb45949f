/*
 * Connects the recognition session contract to translation expression mode, with the mode fixed to
 * Translation. Start, stop and cancel are forwarded to the owner's view model. The analytics
 * language properties are read from the current effective language configuration on every access,
 * so they reflect changes made after construction. Lifecycle IDs are accepted but not used.
 */
package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.features.expression.translation.language.getModeStartedAnalyticsSourceLanguage
import com.zalvoza.translator.features.expression.translation.language.getModeStartedAnalyticsTargetLanguage
import com.zalvoza.translator.features.expression.translation.screen.TranslationExpressionContentOwner
import com.zalvoza.translator.services.recognition.AppRecognitionMode
import com.zalvoza.translator.services.recognition.AppRecognitionSessionAdapting
import com.zalvoza.translator.services.recognition.AppRecognitionSessionStartDecision
import com.zalvoza.translator.services.recognition.Translation

internal class TranslationExpressionRecognitionSessionAdapter(
    private val owner: TranslationExpressionContentOwner,
) : AppRecognitionSessionAdapting {
    override val mode: AppRecognitionMode = AppRecognitionMode.Translation

    override suspend fun canStartRecognition(): AppRecognitionSessionStartDecision =
        AppRecognitionSessionStartDecision.Allowed

    override val modeStartedAnalyticsSourceLanguage: String?
        get() = owner.viewModel.effectiveLanguageConfiguration.value.getModeStartedAnalyticsSourceLanguage()

    override val modeStartedAnalyticsTargetLanguage: String?
        get() = owner.viewModel.effectiveLanguageConfiguration.value.getModeStartedAnalyticsTargetLanguage()

    /**
     * Returns true unconditionally after asking the view model to start, so a failed start cannot
     * be seen through this return value.
     */
    override suspend fun startRecognition(
        lifecycleID: String,
    ): Boolean {
        owner.viewModel.startRecognition()
        return true
    }

    override fun stopRecognition(
        lifecycleID: String,
    ) {
        owner.viewModel.stopRecognition()
    }

    /**
     * Unlike stop, cancel maps to the view model's separate cancel action.
     */
    override fun cancelRecognition(
        lifecycleID: String,
    ) {
        owner.viewModel.cancel()
    }

}
