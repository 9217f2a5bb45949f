package com.zalvoza.translator.features.expression.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleActivationSource
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readMode(state: MutableState<ExpressionMode>): ExpressionMode =
    state.value

private fun readHistoryDeletionRequest(
    state: MutableState<ExpressionHistoryDeletionRequest?>,
): ExpressionHistoryDeletionRequest? =
    state.value

private fun readModeSwitchRequest(
    state: MutableState<ExpressionModeSwitchRequest?>,
): ExpressionModeSwitchRequest? =
    state.value

private fun readVocabularyBookEntryRequest(
    state: MutableState<ExpressionVocabularyBookEntryRequest?>,
): ExpressionVocabularyBookEntryRequest? =
    state.value

private fun readScenarioPracticeEntryRequest(
    state: MutableState<ExpressionScenarioPracticeEntryRequest?>,
): ExpressionScenarioPracticeEntryRequest? =
    state.value

private fun readAppActive(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeAppActive(state: MutableState<Boolean>, isActive: Boolean) {
    state.value = isActive
}

private fun readTranslationLifecycleId(state: MutableState<AppRecognitionLifecycleID?>): AppRecognitionLifecycleID? =
    state.value

private fun writeTranslationLifecycleId(
    state: MutableState<AppRecognitionLifecycleID?>,
    lifecycleId: AppRecognitionLifecycleID?,
) {
    state.value = lifecycleId
}

private fun readCorrectionLifecycleId(state: MutableState<AppRecognitionLifecycleID?>): AppRecognitionLifecycleID? =
    state.value

private fun writeCorrectionLifecycleId(
    state: MutableState<AppRecognitionLifecycleID?>,
    lifecycleId: AppRecognitionLifecycleID?,
) {
    state.value = lifecycleId
}

private fun syncDeviceModeCommands(
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    dependencies: ExpressionScreenDependencies,
    translationContent: () -> ExpressionModeContent,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionContent: () -> ExpressionModeContent,
) {
    // A mode with no stored id is skipped, so nothing is sent for a mode that has never been
    // activated successfully.
    readTranslationLifecycleId(translationLifecycleIdState)?.let { lifecycleId ->
        dependencies.recognitionLifecycleCoordinator.update(
            lifecycleId,
            translationContent().recognitionState,
        )
    }
    readCorrectionLifecycleId(correctionLifecycleIdState)?.let { lifecycleId ->
        dependencies.recognitionLifecycleCoordinator.update(
            lifecycleId,
            correctionContent().recognitionState,
        )
    }
}

private fun setLifecycleID(
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    lifecycleId: AppRecognitionLifecycleID,
    expressionMode: ExpressionMode,
) {
    when (expressionMode) {
        ExpressionMode.Translation ->
            writeTranslationLifecycleId(translationLifecycleIdState, lifecycleId)

        ExpressionMode.Correction ->
            writeCorrectionLifecycleId(correctionLifecycleIdState, lifecycleId)
    }
}

private fun lifecycleIDFor(
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    expressionMode: ExpressionMode,
): AppRecognitionLifecycleID? =
    when (expressionMode) {
        ExpressionMode.Translation -> readTranslationLifecycleId(translationLifecycleIdState)
        ExpressionMode.Correction -> readCorrectionLifecycleId(correctionLifecycleIdState)
    }

private fun activateRecognitionLifecycle(
    scope: CoroutineScope,
    dependencies: ExpressionScreenDependencies,
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    translationContent: () -> ExpressionModeContent,
    correctionContent: () -> ExpressionModeContent,
    mode: ExpressionMode,
    source: ExpressionDeviceModeIntentSource,
) {
    // Activation runs in a coroutine, so the id for this mode is stored only after activate
    // returns. A stop intent that arrives sooner finds either no id or the previous one.
    scope.launch {
        val session = when (mode) {
            ExpressionMode.Translation -> dependencies.translationRecognitionSessionAdapter()
            ExpressionMode.Correction -> dependencies.correctionRecognitionSessionAdapter()
        }
        val activationResult = dependencies.recognitionLifecycleCoordinator.activate(
            session,
            when (source) {
                ExpressionDeviceModeIntentSource.App -> {
                    AppRecognitionLifecycleActivationSource.App
                }
                is ExpressionDeviceModeIntentSource.Device -> {
                    AppRecognitionLifecycleActivationSource.Device
                }
            },
            (source as? ExpressionDeviceModeIntentSource.Device)?.response,
        )
        // Only a successful activation yields a lifecycle to remember for this mode.
        activationResult.lifecycle?.let { lifecycle ->
            setLifecycleID(
                translationLifecycleIdState = translationLifecycleIdState,
                correctionLifecycleIdState = correctionLifecycleIdState,
                lifecycleId = lifecycle.id,
                expressionMode = mode,
            )
            // Both modes are pushed, not just the one activated, so the coordinator gets the
            // current recognition state of every mode that has an id.
            syncDeviceModeCommands(
                translationLifecycleIdState = translationLifecycleIdState,
                dependencies = dependencies,
                translationContent = translationContent,
                correctionLifecycleIdState = correctionLifecycleIdState,
                correctionContent = correctionContent,
            )
        }
    }
}

private fun performAppModeIntent(
    state: MutableState<ExpressionMode>,
    scope: CoroutineScope,
    dependencies: ExpressionScreenDependencies,
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    translationContent: () -> ExpressionModeContent,
    correctionContent: () -> ExpressionModeContent,
    intent: ExpressionDeviceModeIntent,
) {
    when (intent) {
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.SwitchToTranslation,
        ExpressionDeviceModeIntent.SwitchToCorrection,
        -> {
            // A null target mode drops the intent entirely: the selected mode stays unchanged and
            // no activation starts.
            val targetMode = appRecognitionTargetMode(intent) ?: return
            writeMode(state, targetMode)
            activateRecognitionLifecycle(
                scope = scope,
                dependencies = dependencies,
                translationLifecycleIdState = translationLifecycleIdState,
                correctionLifecycleIdState = correctionLifecycleIdState,
                translationContent = translationContent,
                correctionContent = correctionContent,
                mode = targetMode,
                source = ExpressionDeviceModeIntentSource.App,
            )
        }

        // A stop with no stored id does nothing. After a deactivate the id stays stored and is not
        // cleared here.
        ExpressionDeviceModeIntent.StopTranslation -> {
            readTranslationLifecycleId(translationLifecycleIdState)?.let { lifecycleId ->
                dependencies.recognitionLifecycleCoordinator.deactivate(
                    lifecycleId,
                    AppRecognitionLifecycleActivationSource.App,
                )
            }
        }

        ExpressionDeviceModeIntent.StopCorrection -> {
            readCorrectionLifecycleId(correctionLifecycleIdState)?.let { lifecycleId ->
                dependencies.recognitionLifecycleCoordinator.deactivate(
                    lifecycleId,
                    AppRecognitionLifecycleActivationSource.App,
                )
            }
        }
    }
}

private fun performModeIntent(
    state: MutableState<ExpressionMode>,
    scope: CoroutineScope,
    dependencies: ExpressionScreenDependencies,
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    translationContent: () -> ExpressionModeContent,
    correctionContent: () -> ExpressionModeContent,
    intent: ExpressionDeviceModeIntent,
    source: ExpressionDeviceModeIntentSource,
    bannerContent: ExpressionModeContent,
    otherContent: ExpressionModeContent,
) {
    // The banner is dismissed before the mode changes and before activation is launched.
    bannerContent.dismissInactivityBanner()
    val targetMode = targetContentMode(
        intent = intent,
        selectedMode = readMode(state),
    )
    writeMode(state, targetMode)
    activateRecognitionLifecycle(
        scope = scope,
        dependencies = dependencies,
        translationLifecycleIdState = translationLifecycleIdState,
        correctionLifecycleIdState = correctionLifecycleIdState,
        translationContent = translationContent,
        correctionContent = correctionContent,
        mode = targetMode,
        source = source,
    )
}

private fun performConfirmedModeSwitch(
    translationContent: () -> ExpressionModeContent,
    correctionContent: () -> ExpressionModeContent,
    state: MutableState<ExpressionMode>,
    scope: CoroutineScope,
    dependencies: ExpressionScreenDependencies,
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    request: ExpressionModeSwitchRequest,
    keepLifecycleActive: Boolean = true,
) {
    // The content lambdas are called at this point, so each one returns the content as it is at
    // switch time.
    val sourceContent = when (request.sourceMode) {
        ExpressionMode.Translation -> translationContent()
        ExpressionMode.Correction -> correctionContent()
    }
    val targetContent = when (request.targetMode) {
        ExpressionMode.Translation -> translationContent()
        ExpressionMode.Correction -> correctionContent()
    }
    // Only the banner of the mode being left is dismissed.
    sourceContent.dismissInactivityBanner()
    writeMode(state, request.targetMode)
    // When false, the screen still moves to the target mode, but no lifecycle is activated there
    // and the source mode's lifecycle is deactivated.
    if (keepLifecycleActive) {
        activateRecognitionLifecycle(
            scope = scope,
            dependencies = dependencies,
            translationLifecycleIdState = translationLifecycleIdState,
            correctionLifecycleIdState = correctionLifecycleIdState,
            translationContent = translationContent,
            correctionContent = correctionContent,
            mode = request.targetMode,
            source = ExpressionDeviceModeIntentSource.App,
        )
    } else {
        // The id is looked up by the request's source mode, not from the mode state, because the
        // mode state already holds the target mode after the write above.
        lifecycleIDFor(
            translationLifecycleIdState = translationLifecycleIdState,
            correctionLifecycleIdState = correctionLifecycleIdState,
            expressionMode = request.sourceMode,
        )?.let { lifecycleId ->
            dependencies.recognitionLifecycleCoordinator.deactivate(
                lifecycleId,
                AppRecognitionLifecycleActivationSource.App,
            )
        }
    }
}

private fun deactivateActiveRecognitionLifecycle(
    modeState: MutableState<ExpressionMode>,
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    dependencies: ExpressionScreenDependencies,
    source: AppRecognitionLifecycleActivationSource,
) {
    // Only the lifecycle of the currently selected mode is deactivated. A lifecycle stored for the
    // other mode is left as it is.
    lifecycleIDFor(
        translationLifecycleIdState = translationLifecycleIdState,
        correctionLifecycleIdState = correctionLifecycleIdState,
        expressionMode = readMode(modeState),
    )?.let { lifecycleId ->
        dependencies.recognitionLifecycleCoordinator.deactivate(
            lifecycleId,
            source,
        )
    }
}

private fun confirmVocabularyBookEntry(
    dependencies: ExpressionScreenDependencies,
    pendingRequestState: MutableState<ExpressionVocabularyBookEntryRequest?>,
    state: MutableState<ExpressionMode>,
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
) {
    // The pending request is cleared first, so the prompt closes even when no vocabulary-book
    // callback is set.
    writeVocabularyBookEntryRequest(pendingRequestState, null)
    deactivateActiveRecognitionLifecycle(
        modeState = state,
        translationLifecycleIdState = translationLifecycleIdState,
        correctionLifecycleIdState = correctionLifecycleIdState,
        dependencies = dependencies,
        source = AppRecognitionLifecycleActivationSource.App,
    )
    // With a null callback, the only effects are the cleared request and the deactivated
    // lifecycle.
    dependencies.onOpenVocabularyBook?.invoke()
}

private fun confirmScenarioPracticeEntry(
    dependencies: ExpressionScreenDependencies,
    pendingRequestState: MutableState<ExpressionScenarioPracticeEntryRequest?>,
    state: MutableState<ExpressionMode>,
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
) {
    // The pending request is cleared first, so the prompt closes even when no scenario-practice
    // callback is set.
    writeScenarioPracticeEntryRequest(pendingRequestState, null)
    deactivateActiveRecognitionLifecycle(
        modeState = state,
        translationLifecycleIdState = translationLifecycleIdState,
        correctionLifecycleIdState = correctionLifecycleIdState,
        dependencies = dependencies,
        source = AppRecognitionLifecycleActivationSource.App,
    )
    dependencies.onOpenScenarioPractice?.invoke()
}

private fun observeLifecycleForRecognition(
    owner: LifecycleOwner,
    appIsActiveState: MutableState<Boolean>,
    currentOnDisposeTranslation: State<() -> Unit>,
    currentOnDisposeCorrection: State<() -> Unit>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Only ON_RESUME marks the app active, and pause, stop or destroy mark it inactive. ON_CREATE,
    // ON_START and any other event leave the flag unchanged.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> writeAppActive(appIsActiveState, true)
            Lifecycle.Event.ON_PAUSE,
            Lifecycle.Event.ON_STOP,
            Lifecycle.Event.ON_DESTROY,
            -> writeAppActive(appIsActiveState, false)
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // The flag is set from the lifecycle's current state, so it is correct before the next event
    // arrives.
    writeAppActive(appIsActiveState, expressionScreenIsAppActive(owner.lifecycle.currentState))

    // The observer is removed before the callbacks run, so no further lifecycle event can write
    // the flag during teardown.
    return scope.onDispose {
        owner.lifecycle.removeObserver(observer)
        // The callbacks are read from State when dispose runs, so the latest callbacks supplied
        // are invoked, not the ones present when the effect started.
        currentOnDisposeTranslation.value()
        currentOnDisposeCorrection.value()
    }
}

private fun onDeleteExpressionHistoryRequest(
    scope: CoroutineScope,
    pendingRequestState: MutableState<ExpressionHistoryDeletionRequest?>,
    request: ExpressionHistoryDeletionRequest,
) {
    // The pending request is cleared before confirm is launched, so the prompt closes at once. The
    // deletion itself runs in the scope and stops if that scope is cancelled.
    writeHistoryDeletionRequest(pendingRequestState, null)
    scope.launch {
        request.confirm()
    }
}
