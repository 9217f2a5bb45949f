/*
 * Reacts to events from a Jieli device by mapping each one to an expression mode intent. It then
 * answers the device, hands the intent to performModeIntent, or deactivates a running recognition
 * lifecycle. Inside emit, unmapped events are dropped, the three pending entry requests are
 * cleared, and switch targets are handled before the start and stop cases. The State fields are
 * read at emit time to get the current mode and each mode's content. The MutableState and Ref
 * fields are passed through to performModeIntent.
 */
package com.zalvoza.translator.features.expression.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.services.jieli.device.JieliDeviceEvent
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleActivationSource
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleID

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceModeIntentCollector(
    private val pendingModeSwitch: MutableState<ExpressionModeSwitchRequest?>,
    private val pendingVocabularyBookEntry: MutableState<ExpressionVocabularyBookEntryRequest?>,
    private val pendingScenarioPracticeEntry: MutableState<ExpressionScenarioPracticeEntryRequest?>,
    private val currentSelectedMode: State<ExpressionMode>,
    private val currentTranslationContent: State<ExpressionModeContent>,
    private val currentCorrectionContent: State<ExpressionModeContent>,
    private val selectedMode: MutableState<ExpressionMode>,
    private val scope: CoroutineScope,
    private val dependencies: ExpressionScreenDependencies,
    private val translationLifecycleID: MutableState<AppRecognitionLifecycleID?>,
    private val correctionLifecycleID: MutableState<AppRecognitionLifecycleID?>,
    private val translationContent: Ref.ObjectRef<ExpressionModeContent?>,
    private val correctionContent: Ref.ObjectRef<ExpressionModeContent?>,
) : FlowCollector<JieliDeviceEvent> {
    override suspend fun emit(event: JieliDeviceEvent) {
        // Events that expressionDeviceModeIntent maps to null return here, so they neither clear
        // pending requests nor reach the device response.
        val intent = expressionDeviceModeIntent(event) ?: return
        // Replies below go through a safe call, so a null response sends nothing from here. The
        // same value, null or not, is wrapped in the Device source.
        val response = event.appRecognitionDeviceResponse()
        // Every mapped intent first resets the pending mode switch, vocabulary book entry and
        // scenario practice entry requests to null, before any branch runs.
        setPendingModeSwitch(pendingModeSwitch, null)
        setPendingVocabularyBookEntry(pendingVocabularyBookEntry, null)
        setPendingScenarioPracticeEntry(pendingScenarioPracticeEntry, null)
        val targetMode = intent.switchTargetMode()
        if (targetMode != null) {
            // A request to switch to the mode already selected is answered rather than acted on.
            // For example, a Translation target while Translation is selected replies with
            // Translation and that content's isRecognitionRunning as the recording state.
            if (targetMode == currentModeOf(currentSelectedMode)) {
                response?.sendRecognitionDeviceResponse(
                    switchResponseResult(
                        mode = targetMode,
                        isRecordingState = when (targetMode) {
                            ExpressionMode.Translation -> translationContentOf(currentTranslationContent).isRecognitionRunning
                            ExpressionMode.Correction -> correctionContentOf(currentCorrectionContent).isRecognitionRunning
                        },
                    ),
                )
            } else {
                // For a real switch, the content of the currently selected mode is passed as
                // active and the target mode's content as target. Both are read from the State
                // fields at this moment.
                performModeIntent(
                    selectedMode = selectedMode,
                    scope = scope,
                    dependencies = dependencies,
                    translationLifecycleID = translationLifecycleID,
                    correctionLifecycleID = correctionLifecycleID,
                    translationContent = translationContent,
                    correctionContent = correctionContent,
                    intent = intent,
                    source = ExpressionDeviceModeIntentSource.Device(response),
                    activeModeContent = when (currentModeOf(currentSelectedMode)) {
                        ExpressionMode.Translation -> translationContentOf(currentTranslationContent)
                        ExpressionMode.Correction -> correctionContentOf(currentCorrectionContent)
                    },
                    targetModeContent = when (targetMode) {
                        ExpressionMode.Translation -> translationContentOf(currentTranslationContent)
                        ExpressionMode.Correction -> correctionContentOf(currentCorrectionContent)
                    },
                )
            }
            // Once a switch target exists the method ends here, so the when below never sees such
            // an intent, and its SwitchTo branches do nothing.
            return
        }
        when (intent) {
            ExpressionDeviceModeIntent.StartTranslation -> {
                // Both start intents use this call shape. The active content follows the selected
                // mode, while the target content is fixed to translation here and to correction in
                // the next branch.
                performModeIntent(
                    selectedMode = selectedMode,
                    scope = scope,
                    dependencies = dependencies,
                    translationLifecycleID = translationLifecycleID,
                    correctionLifecycleID = correctionLifecycleID,
                    translationContent = translationContent,
                    correctionContent = correctionContent,
                    intent = intent,
                    source = ExpressionDeviceModeIntentSource.Device(response),
                    activeModeContent = when (currentModeOf(currentSelectedMode)) {
                        ExpressionMode.Translation -> translationContentOf(currentTranslationContent)
                        ExpressionMode.Correction -> correctionContentOf(currentCorrectionContent)
                    },
                    targetModeContent = translationContentOf(currentTranslationContent),
                )
            }

            ExpressionDeviceModeIntent.StartCorrection -> {
                performModeIntent(
                    selectedMode = selectedMode,
                    scope = scope,
                    dependencies = dependencies,
                    translationLifecycleID = translationLifecycleID,
                    correctionLifecycleID = correctionLifecycleID,
                    translationContent = translationContent,
                    correctionContent = correctionContent,
                    intent = intent,
                    source = ExpressionDeviceModeIntentSource.Device(response),
                    activeModeContent = when (currentModeOf(currentSelectedMode)) {
                        ExpressionMode.Translation -> translationContentOf(currentTranslationContent)
                        ExpressionMode.Correction -> correctionContentOf(currentCorrectionContent)
                    },
                    targetModeContent = correctionContentOf(currentCorrectionContent),
                )
            }

            // A stop applies only to the mode on screen, and only when that mode holds a lifecycle
            // id. For example, StopTranslation while Correction is selected, or with a null
            // translation id, does nothing. Deactivation is tagged with the Device source.
            ExpressionDeviceModeIntent.StopTranslation -> {
                if (currentModeOf(currentSelectedMode) == ExpressionMode.Translation) {
                    translationLifecycleIdOf(translationLifecycleID)?.let { lifecycleID ->
                        dependencies.recognitionLifecycleCoordinator.deactivate(
                            lifecycleId = lifecycleID,
                            source = AppRecognitionLifecycleActivationSource.Device,
                        )
                    }
                }
            }

            ExpressionDeviceModeIntent.StopCorrection -> {
                if (currentModeOf(currentSelectedMode) == ExpressionMode.Correction) {
                    correctionLifecycleIdOf(correctionLifecycleID)?.let { lifecycleID ->
                        dependencies.recognitionLifecycleCoordinator.deactivate(
                            lifecycleId = lifecycleID,
                            source = AppRecognitionLifecycleActivationSource.Device,
                        )
                    }
                }
            }

            ExpressionDeviceModeIntent.SwitchToTranslation,
            ExpressionDeviceModeIntent.SwitchToCorrection,
            -> Unit
        }
    }
}
