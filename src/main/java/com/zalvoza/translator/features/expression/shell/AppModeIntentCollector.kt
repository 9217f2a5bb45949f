/*
 * Turns each Unit signal from a flow into a stop request for whichever expression mode is
 * currently selected. The collector holds the screen's shared mode state, coroutine scope,
 * dependencies, both recognition lifecycle ids and both mode content references. It passes all of
 * them unchanged to performAppModeIntent, together with the chosen intent.
 */
package com.zalvoza.translator.features.expression.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleID

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class AppModeIntentCollector(
    private val currentSelectedMode: State<ExpressionMode>,
    private val selectedMode: MutableState<ExpressionMode>,
    private val scope: CoroutineScope,
    private val dependencies: ExpressionScreenDependencies,
    private val translationLifecycleID: MutableState<AppRecognitionLifecycleID?>,
    private val correctionLifecycleID: MutableState<AppRecognitionLifecycleID?>,
    private val translationContent: Ref.ObjectRef<ExpressionModeContent?>,
    private val correctionContent: Ref.ObjectRef<ExpressionModeContent?>,
) : FlowCollector<Unit> {
    /**
     * The emitted value carries no data. Only the mode read at emit time decides the intent:
     * Translation yields StopTranslation and Correction yields StopCorrection.
     */
    override suspend fun emit(request: Unit) {
        when (currentModeOf(currentSelectedMode)) {
            // Both branches pass identical arguments apart from the intent, so adding another mode
            // means adding a branch like these.
            ExpressionMode.Translation -> performAppModeIntent(
                selectedMode = selectedMode,
                scope = scope,
                dependencies = dependencies,
                translationLifecycleID = translationLifecycleID,
                correctionLifecycleID = correctionLifecycleID,
                translationContent = translationContent,
                correctionContent = correctionContent,
                intent = ExpressionDeviceModeIntent.StopTranslation,
            )

            ExpressionMode.Correction -> performAppModeIntent(
                selectedMode = selectedMode,
                scope = scope,
                dependencies = dependencies,
                translationLifecycleID = translationLifecycleID,
                correctionLifecycleID = correctionLifecycleID,
                translationContent = translationContent,
                correctionContent = correctionContent,
                intent = ExpressionDeviceModeIntent.StopCorrection,
            )
        }
    }
}
