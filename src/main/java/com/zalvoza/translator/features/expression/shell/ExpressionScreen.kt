/*
 * Hosts two recognition modes, translation and correction, whose content objects come from the
 * dependencies, and shows the selected one between a header and a bottom mode panel, with
 * confirmation dialogs drawn on top. Requests to start, switch or stop a mode can come from a
 * mode's own content, from device events, from outside stop requests, or from confirmed dialogs.
 * Each goes through helpers that set the selected mode and launch an activation on the recognition
 * lifecycle coordinator, or deactivate a stored lifecycle. A successful activation stores its
 * lifecycle ID in a remembered holder for its mode. Later stop, sync and navigation paths read
 * that holder when they run. Lifecycle events and mode changes also push the page context to both
 * contents, and recognition state changes are pushed to the coordinator for every stored
 * lifecycle.
 */
package com.zalvoza.translator.features.expression.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.features.expression.shell.styling.ExpressionArtwork
import com.zalvoza.translator.features.expression.shell.styling.ExpressionColors
import com.zalvoza.translator.features.expression.shell.styling.ExpressionTypography
import com.zalvoza.translator.services.jieli.device.JieliDeviceEvent
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseResult
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseSending
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleActivationSource
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionBottomPanel
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionInactivityBanner
import com.zalvoza.translator.shared.AppConfirmationDialog
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppScreen
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Draws the logo beside a column holding the title and a status pill. The column is fixed at 40
 * dp, the logo's height, and centres its children, so the title and pill stack vertically level
 * with the logo. The pill's dot colour and its label both depend only on `connected`.
 */
@Composable
private fun ExpressionDeviceConnectionHeader(connected: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = ExpressionArtwork.logo),
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp)),
        )
        Column(
            modifier = Modifier.height(40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "奇多多口语宝",
                style = ExpressionTypography.deviceConnectionTitle.textStyle,
                color = ExpressionColors.textPrimary,
            )
            // The pill uses the primary surface colour at 82% opacity, and horizontal padding
            // only, so its height follows the label text.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(ExpressionColors.surfacePrimary.copy(alpha = 0.82f))
                    .padding(horizontal = 6.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // An 8 dp round dot: the connected colour when `connected` is true, the
                // disconnected colour otherwise.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(
                            if (connected) {
                                ExpressionColors.statusConnected
                            } else {
                                ExpressionColors.statusDisconnected
                            },
                        ),
                )
                Text(
                    text = if (connected) "已连接" else "未连接",
                    style = ExpressionTypography.deviceConnectionLabel.textStyle,
                    color = ExpressionColors.textPrimary,
                )
            }
        }
    }
}

// Only device requests that start or switch a mode carry a response to send back.
internal fun JieliDeviceEvent.appRecognitionDeviceResponse(): AppRecognitionDeviceResponseSending? =
    when (this) {
        is JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart -> response
        is JieliDeviceEvent.DeviceRequestedGrammarCorrectionStart -> response
        is JieliDeviceEvent.DeviceRequestedSwitchToRealtimeTranslation -> response
        is JieliDeviceEvent.DeviceRequestedSwitchToGrammarCorrection -> response
        // Because this `when` is used as an expression and has no else branch, every other event
        // subtype has to be listed here, mapping to null, before the file compiles.
        JieliDeviceEvent.DeviceRequestedRealtimeTranslationStop,
        JieliDeviceEvent.DeviceRequestedGrammarCorrectionStop,
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStart,
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStop,
        is JieliDeviceEvent.DeviceBatteryStateChanged,
        is JieliDeviceEvent.DeviceSecretKeyReceived,
        is JieliDeviceEvent.DeviceSerialNumberReceived -> null
    }

/**
 * Maps a mode and an outcome to one of four results, one for each pair. For example, (Correction,
 * false) gives SwitchToCorrectionFailed and (Translation, true) gives
 * SwitchToTranslationSucceeded.
 */
internal fun switchResponseResult(
    mode: ExpressionMode,
    succeeded: Boolean,
): AppRecognitionDeviceResponseResult =
    when (mode) {
        ExpressionMode.Translation -> {
            if (succeeded) {
                AppRecognitionDeviceResponseResult.SwitchToTranslationSucceeded
            } else {
                AppRecognitionDeviceResponseResult.SwitchToTranslationFailed
            }
        }

        ExpressionMode.Correction -> {
            if (succeeded) {
                AppRecognitionDeviceResponseResult.SwitchToCorrectionSucceeded
            } else {
                AppRecognitionDeviceResponseResult.SwitchToCorrectionFailed
            }
        }
    }

/**
 * Writes through the remembered holder that ExpressionScreen also reads through its delegated
 * `selectedMode`, so a write here recomposes whatever reads the selected mode.
 */
private fun MutableState<ExpressionMode>.setExpressionMode(mode: ExpressionMode) {
    value = mode
}

private fun MutableState<ExpressionHistoryDeletionRequest?>.setHistoryDeletionRequest(
    request: ExpressionHistoryDeletionRequest?,
) {
    value = request
}

private fun MutableState<ExpressionModeSwitchRequest?>.setModeSwitchRequest(
    request: ExpressionModeSwitchRequest?,
) {
    value = request
}

private fun MutableState<ExpressionVocabularyBookEntryRequest?>.setVocabularyBookEntryRequest(
    request: ExpressionVocabularyBookEntryRequest?,
) {
    value = request
}

private fun MutableState<ExpressionScenarioPracticeEntryRequest?>.setScenarioPracticeEntryRequest(
    request: ExpressionScenarioPracticeEntryRequest?,
) {
    value = request
}

private fun State<ExpressionModeContent>.modeContentOf(): ExpressionModeContent = value

private fun State<ExpressionModeContent>.modeContentSnapshot(): ExpressionModeContent = value

private fun State<ExpressionMode>.readExpressionMode(): ExpressionMode = value

/**
 * Helpers take the holder rather than its value, so code run later, such as a launched coroutine
 * or a dialog callback, reads the value current at that moment.
 */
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

/**
 * A null ID means no successful activation has been recorded for that mode yet.
 */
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

/**
 * For each mode that has a stored lifecycle ID, passes that mode's current recognitionState to the
 * coordinator. A mode whose ID is still null is skipped. The contents arrive as lambdas so they
 * are read only when the sync runs, which matters because ExpressionScreen keeps them in lateinit
 * locals.
 */
private fun syncDeviceModeCommands(
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    dependencies: ExpressionScreenDependencies,
    translationContent: () -> ExpressionModeContent,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionContent: () -> ExpressionModeContent,
) {
    // The two branches are independent: when both IDs are set, both lifecycles get an update in
    // the same call.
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

/**
 * Overwrites the stored ID for the given mode only. The other mode's ID is left as it was.
 */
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

/**
 * Returns the stored ID for the mode, or null when that mode has not been activated successfully.
 */
private fun lifecycleIDFor(
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    expressionMode: ExpressionMode,
): AppRecognitionLifecycleID? =
    when (expressionMode) {
        ExpressionMode.Translation -> readTranslationLifecycleId(translationLifecycleIdState)
        ExpressionMode.Correction -> readCorrectionLifecycleId(correctionLifecycleIdState)
    }

/**
 * Starts activation asynchronously on the given scope, so the caller returns before it finishes;
 * callers set the selected mode first. In ExpressionScreen the scope comes from
 * rememberCoroutineScope, so an unfinished activation is cancelled when the screen leaves
 * composition. If the session adapter for the mode returns null, the coroutine ends without
 * activating and leaves the stored IDs as they were.
 */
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
    scope.launch {
        val session = when (mode) {
            ExpressionMode.Translation -> dependencies.translationRecognitionSessionAdapter()
            ExpressionMode.Correction -> dependencies.correctionRecognitionSessionAdapter()
        } ?: return@launch
        // The activation source tells the coordinator who asked, app or device. The third argument
        // is the device's pending response, which is present only for a device source.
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
            // Syncing right after storing the ID gives the new lifecycle the current recognition
            // state at once. Otherwise it would wait until the next change of a recognition state
            // restarts the sync effect.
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

/**
 * Handles intents reported by a mode's content through the callback passed when the content is
 * built. A start or switch intent selects the target mode and activates it as coming from the app.
 * A stop intent only deactivates the stored lifecycle of the named mode and leaves the selected
 * mode unchanged.
 */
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
            // When appRecognitionTargetMode gives no mode, `return` leaves the whole function, so
            // neither the selected mode nor any lifecycle changes.
            val targetMode = appRecognitionTargetMode(intent) ?: return
            state.setExpressionMode(targetMode)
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

        // Only the translation ID is read, whatever mode is selected. If translation was never
        // activated successfully, nothing is deactivated.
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

/**
 * Handles a device start or switch request. It first dismisses the inactivity banner of the
 * content passed as `bannerContent`. It then computes the target from the intent and the mode
 * selected at this moment, selects it, and activates it with the given source, which carries the
 * device's response.
 */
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
    bannerContent.dismissInactivityBanner()
    // targetContentMode returns a non-null mode, so unlike the app path every device start or
    // switch ends in an activation attempt.
    val targetMode = targetContentMode(
        intent = intent,
        selectedMode = readMode(state),
    )
    state.setExpressionMode(targetMode)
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

/**
 * Runs once the user confirms a mode switch. It dismisses the banner of the mode being left and
 * selects the target mode. With the default `keepLifecycleActive` of true it activates the target
 * mode as coming from the app; with false it only deactivates the source mode's stored lifecycle.
 * ExpressionScreen calls it with the default.
 */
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
    // Both lookups call the lambdas now, so they resolve to the contents current when the dialog
    // is confirmed.
    val sourceContent = when (request.sourceMode) {
        ExpressionMode.Translation -> translationContent()
        ExpressionMode.Correction -> correctionContent()
    }
    val targetContent = when (request.targetMode) {
        ExpressionMode.Translation -> translationContent()
        ExpressionMode.Correction -> correctionContent()
    }
    sourceContent.dismissInactivityBanner()
    state.setExpressionMode(request.targetMode)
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

/**
 * Reads the selected mode at call time and deactivates that mode's stored lifecycle with the given
 * source. If that mode has no stored ID, nothing happens, and the other mode's lifecycle is never
 * touched here.
 */
private fun deactivateActiveRecognitionLifecycle(
    modeState: MutableState<ExpressionMode>,
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    dependencies: ExpressionScreenDependencies,
    source: AppRecognitionLifecycleActivationSource,
) {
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

/**
 * Clears the pending request first, which removes its dialog on the next composition. It then
 * deactivates the selected mode's lifecycle as coming from the app, and only after that calls the
 * navigation callback, if there is one. If the callback is null, recognition is still stopped.
 */
private fun confirmVocabularyBookEntry(
    dependencies: ExpressionScreenDependencies,
    pendingRequestState: MutableState<ExpressionVocabularyBookEntryRequest?>,
    state: MutableState<ExpressionMode>,
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
) {
    pendingRequestState.setVocabularyBookEntryRequest(null)
    deactivateActiveRecognitionLifecycle(
        modeState = state,
        translationLifecycleIdState = translationLifecycleIdState,
        correctionLifecycleIdState = correctionLifecycleIdState,
        dependencies = dependencies,
        source = AppRecognitionLifecycleActivationSource.App,
    )
    dependencies.onOpenVocabularyBook?.invoke()
}

/**
 * Same order as the vocabulary book case: clear the request, stop the selected mode's lifecycle,
 * then call the scenario practice callback if present.
 */
private fun confirmScenarioPracticeEntry(
    dependencies: ExpressionScreenDependencies,
    pendingRequestState: MutableState<ExpressionScenarioPracticeEntryRequest?>,
    state: MutableState<ExpressionMode>,
    translationLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
    correctionLifecycleIdState: MutableState<AppRecognitionLifecycleID?>,
) {
    pendingRequestState.setScenarioPracticeEntryRequest(null)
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
    writeAppActive(appIsActiveState, expressionScreenIsAppActive(owner.lifecycle.currentState))

    return scope.onDispose {
        owner.lifecycle.removeObserver(observer)
        currentOnDisposeTranslation.value()
        currentOnDisposeCorrection.value()
    }
}

private fun onDeleteExpressionHistoryRequest(
    scope: CoroutineScope,
    pendingRequestState: MutableState<ExpressionHistoryDeletionRequest?>,
    request: ExpressionHistoryDeletionRequest,
) {
    pendingRequestState.setHistoryDeletionRequest(null)
    scope.launch {
        request.confirmAction()
    }
}

/**
 * Owns all screen state: the selected mode, the pending dialog requests, the app-active flag and
 * the two lifecycle ID holders. It wires them to both mode contents, to device events, to outside
 * stop requests and to the host lifecycle, and draws the layout with its dialogs on top.
 */
@Composable
fun ExpressionScreen(
    dependencies: ExpressionScreenDependencies,
    modifier: Modifier = Modifier
) {
    val coroutineScope = rememberCoroutineScope()
    // Kept both as a holder, for the helpers, and as a delegated var, for the composable code, so
    // both write to one state. It starts in Translation.
    val selectedModeState = remember { mutableStateOf(ExpressionMode.Translation) }
    var selectedMode by selectedModeState
    // While non-null, the history deletion dialog below is shown for this request.
    var historyDeletionRequest by remember {
        mutableStateOf<ExpressionHistoryDeletionRequest?>(null)
    }
    // While non-null, the mode switch confirmation dialog is shown. It is set only through
    // handleModeSelection's onConfirmRequired.
    val pendingModeSwitchState = remember {
        mutableStateOf<ExpressionModeSwitchRequest?>(null)
    }
    var pendingModeSwitch by pendingModeSwitchState
    // Set when the vocabulary book is opened while recognition runs; while non-null its exit
    // dialog is shown.
    val pendingVocabularyBookEntryState = remember {
        mutableStateOf<ExpressionVocabularyBookEntryRequest?>(null)
    }
    var pendingVocabularyBookEntry by pendingVocabularyBookEntryState
    // Same as the vocabulary book request, for the scenario practice entry.
    val pendingScenarioPracticeEntryState = remember {
        mutableStateOf<ExpressionScenarioPracticeEntryRequest?>(null)
    }
    var pendingScenarioPracticeEntry by pendingScenarioPracticeEntryState
    // Starts false. The lifecycle effect below sets it from the host lifecycle's state as soon as
    // it runs.
    var isAppActive by remember {
        mutableStateOf(false)
    }
    // Stays null until a successful activation stores its ID in the holder. Every mode action
    // reads the holder when it runs, so it
    // always sees the latest value.
    val translationLifecycleIdState = remember {
        mutableStateOf<AppRecognitionLifecycleID?>(null)
    }
    val correctionLifecycleIdState = remember {
        mutableStateOf<AppRecognitionLifecycleID?>(null)
    }
    // Assigned below: both contents are built with a reference to performAppModeIntent.
    lateinit var translationContent: ExpressionModeContent
    lateinit var correctionContent: ExpressionModeContent

    // Binds the top-level handler to this screen's holders and scope. It is handed to both
    // contents as their intent callback. The content lambdas read the lateinit locals only when an
    // intent runs, and by then both have been assigned.
    fun performAppModeIntent(intent: ExpressionDeviceModeIntent) {
        performAppModeIntent(
            state = selectedModeState,
            scope = coroutineScope,
            dependencies = dependencies,
            translationLifecycleIdState = translationLifecycleIdState,
            correctionLifecycleIdState = correctionLifecycleIdState,
            translationContent = { translationContent },
            correctionContent = { correctionContent },
            intent = intent
        )
    }

    // Same binding for the sync helper. The sync effect below calls it whenever either recognition
    // state changes.
    fun syncDeviceModeCommands() {
        syncDeviceModeCommands(
            translationLifecycleIdState,
            dependencies,
            { translationContent },
            correctionLifecycleIdState,
            { correctionContent }
        )
    }

    // Bound form used directly as the vocabulary dialog's onConfirm.
    fun confirmVocabularyBookEntry() {
        confirmVocabularyBookEntry(dependencies, pendingVocabularyBookEntryState, selectedModeState, translationLifecycleIdState, correctionLifecycleIdState)
    }

    fun confirmScenarioPracticeEntry() {
        confirmScenarioPracticeEntry(dependencies, pendingScenarioPracticeEntryState, selectedModeState, translationLifecycleIdState, correctionLifecycleIdState)
    }

    // Each content is built once for a given dependencies instance, and again only when that
    // instance changes. A new instance also restarts the effects keyed on the contents.
    translationContent = remember(dependencies) {
        dependencies.translationModeContent(::performAppModeIntent)
    }
    correctionContent = remember(dependencies) {
        dependencies.correctionModeContent(::performAppModeIntent)
    }
    // Recomputed on every recomposition, so every part of the layout below follows the selected
    // mode.
    val currentContent = when (selectedMode) {
        ExpressionMode.Translation -> translationContent
        ExpressionMode.Correction -> correctionContent
    }
    val hasCurrentHistory = currentContent.observedHasHistory()
    val translationRecognitionState = translationContent.observedRecognitionState()
    val correctionRecognitionState = correctionContent.observedRecognitionState()
    val currentInactivityBannerMessage = currentContent.observedInactivityBannerMessage()
    // Selection locks while either mode is transitioning, not only the shown one. For example, a
    // correction transition also locks the panel while translation is shown. The lock also
    // disables the vocabulary book and scenario practice entries through bluetoothActionEnabled.
    val isModeSelectionLocked = translationContent.isRecognitionTransitioning() ||
        correctionContent.isRecognitionTransitioning()

    val lifecycleOwner = LocalLifecycleOwner.current
    // These updated-state holders let long-running effects and the lifecycle observer read the
    // latest contents and mode without restarting when those values change.
    val currentTranslationContent = rememberUpdatedState(translationContent)
    val currentCorrectionContent = rememberUpdatedState(correctionContent)
    val currentMode by rememberUpdatedState(selectedMode)
    // Restarts whenever either recognition state changes, and runs once on first composition, when
    // both IDs are still null and nothing is sent. Each run pushes the state of every stored
    // lifecycle to the coordinator.
    LaunchedEffect(
        translationRecognitionState,
        correctionRecognitionState
    ) {
        syncDeviceModeCommands()
    }
    // Tied to the lifecycle owner. ON_RESUME and ON_PAUSE set the active flag and push page
    // contexts straight away with the current mode; other events are ignored here. On disposal the
    // observer is removed, the flag cleared and the disappear update sent, so contents are not
    // left marked as visible.
    DisposableEffect(lifecycleOwner) {
        // The State holders themselves are captured, not their values, so `.value` at event or
        // dispose time gives the latest contents.
        val activeTranslationContent = currentTranslationContent
        val activeCorrectionContent = currentCorrectionContent
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    isAppActive = true
                    updateExpressionModePageContexts(currentMode, true, activeTranslationContent.value, activeCorrectionContent.value)
                }

                Lifecycle.Event.ON_PAUSE -> {
                    isAppActive = false
                    updateExpressionModePageContexts(currentMode, false, activeTranslationContent.value, activeCorrectionContent.value)
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Sets the initial value from the current state, so a screen composed while already
        // resumed starts active. One composed in a state below RESUMED stays inactive until
        // ON_RESUME.
        isAppActive = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            isAppActive = false
            updateExpressionModePageContextsForDisappear(false, activeTranslationContent.value, activeCorrectionContent.value)
        }
    }
    // Restarts on any change of mode, active flag or content instance, so switching mode while
    // resumed also refreshes both contents' page contexts.
    LaunchedEffect(
        selectedMode,
        isAppActive,
        translationContent,
        correctionContent
    ) {
        updateExpressionModePageContexts(
            selectedMode = selectedMode,
            isAppActive = isAppActive,
            translationContent = translationContent,
            correctionContent = correctionContent
        )
    }
    // Collects device events for as long as the flow and both contents keep their identity. Events
    // that map to no intent are skipped. A stop intent deactivates the stored lifecycle of its
    // mode as coming from the device and leaves the selection unchanged. A start or switch goes
    // through performModeIntent with a Device source carrying the event's response.
    LaunchedEffect(dependencies.deviceEvents, translationContent, correctionContent) {
        dependencies.deviceEvents.collect { event ->
            val intent = expressionDeviceModeIntent(event) ?: return@collect
            val stopMode = intent.stopTargetMode
            if (stopMode == null) {
                performModeIntent(
                    state = selectedModeState,
                    scope = coroutineScope,
                    dependencies = dependencies,
                    translationLifecycleIdState = translationLifecycleIdState,
                    correctionLifecycleIdState = correctionLifecycleIdState,
                    translationContent = { currentTranslationContent.value },
                    correctionContent = { currentCorrectionContent.value },
                    intent = intent,
                    source = ExpressionDeviceModeIntentSource.Device(event.appRecognitionDeviceResponse()),
                    bannerContent = if (currentMode == ExpressionMode.Translation) currentTranslationContent.value else currentCorrectionContent.value,
                    otherContent = if (currentMode == ExpressionMode.Translation) currentCorrectionContent.value else currentTranslationContent.value,
                )
            } else {
                lifecycleIDFor(translationLifecycleIdState, correctionLifecycleIdState, stopMode)?.let { lifecycleId ->
                    dependencies.recognitionLifecycleCoordinator.deactivate(lifecycleId, AppRecognitionLifecycleActivationSource.Device)
                }
            }
        }
    }
    // Each emission, whatever its value, deactivates the lifecycle of the mode selected at that
    // moment, attributed to the app.
    LaunchedEffect(dependencies.externalRecognitionStopRequests) {
        dependencies.externalRecognitionStopRequests.collect {
            deactivateActiveRecognitionLifecycle(
                selectedModeState,
                translationLifecycleIdState,
                correctionLifecycleIdState,
                dependencies,
                AppRecognitionLifecycleActivationSource.App,
            )
        }
    }

    // Children of the Box draw in order, so the overlay and the dialogs declared after the main
    // column appear above it.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        AppScreen {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // An entry is shown only when its callback is provided, and settings likewise.
                val canOpenVocabularyBook = dependencies.onOpenVocabularyBook != null
                val canOpenScenarioPractice = dependencies.onOpenScenarioPractice != null
                val canOpenSettings = dependencies.onOpenSettings != null
                val canSelectMode = !isModeSelectionLocked
                val deviceConnectionState by dependencies.deviceConnectionState.collectAsState()
                val showOtaRedDotOnSettings by dependencies.otaNotificationRedDot.collectAsState()
                // Without an entry content owner both flags fall back to false, and collectAsState
                // is not called for them.
                val hasUnreadScenariosState = dependencies.scenarioPracticeEntryContentOwner
                    ?.hasUnreadScenarios
                    ?.collectAsState()
                val hasUnreadScenarios = hasUnreadScenariosState?.value ?: false
                val hasActiveGenerationState = dependencies.scenarioPracticeEntryContentOwner
                    ?.hasActiveGeneration
                    ?.collectAsState()
                val hasActiveGeneration = hasActiveGenerationState?.value ?: false
                // The clear action asks the current content for a delete-all request and stores
                // it, which opens the deletion dialog. The vocabulary book and scenario practice
                // actions do nothing while locked. When the current mode's recognition is running
                // they record a pending request, which opens an exit dialog; otherwise they
                // navigate at once.
                ExpressionHeader(
                    hasHistory = hasCurrentHistory,
                    showVocabularyBookAction = canOpenVocabularyBook,
                    showScenarioPracticeAction = canOpenScenarioPractice,
                    showSettingsAction = canOpenSettings,
                    bluetoothActionEnabled = canSelectMode,
                    isDeviceConnected = deviceConnectionState,
                    showOtaRedDotOnSettings = showOtaRedDotOnSettings,
                    scenarioPracticeRed = hasUnreadScenarios,
                    showScenarioPracticeGenerating = hasActiveGeneration,
                    onDeleteAll = {
                        historyDeletionRequest = currentContent.makeDeleteAllRequest()
                    },
                    onOpenVocabularyBook = {
                        if (isModeSelectionLocked) return@ExpressionHeader
                        if (currentContent.isRecognitionRunning()) {
                            // The request keeps the mode selected now, and its exit dialog takes
                            // its title and message wording from that.
                            pendingVocabularyBookEntry =
                                ExpressionVocabularyBookEntryRequest(selectedMode)
                        } else {
                            dependencies.onOpenVocabularyBook?.invoke()
                        }
                    },
                    onOpenScenarioPractice = {
                        if (isModeSelectionLocked) return@ExpressionHeader
                        if (currentContent.isRecognitionRunning()) {
                            pendingScenarioPracticeEntry =
                                ExpressionScenarioPracticeEntryRequest(selectedMode)
                        } else {
                            dependencies.onOpenScenarioPractice?.invoke()
                        }
                    },
                    onOpenSettings = {
                        dependencies.onOpenSettings?.invoke()
                    }
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The content reports per-item deletions through this callback, which opens
                    // the same dialog as delete-all.
                    currentContent.mainContent(
                        { request -> historyDeletionRequest = request }
                    )
                }
                // The 2 dp gap appears only when a banner message exists, so without a banner the
                // panel sits flush.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(
                        if (currentInactivityBannerMessage == null) 0.dp else 2.dp
                    ),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Closing calls the current content's own dismiss function, the same one the
                    // mode helpers call.
                    currentInactivityBannerMessage?.let { message ->
                        ExpressionInactivityBanner(
                            message = message,
                            onClose = currentContent.dismissInactivityBanner
                        )
                    }
                    // handleModeSelection decides between a direct switch and a confirmation. A
                    // direct switch only sets `selectedMode` and starts no lifecycle. A
                    // confirmation stores a pending request, whose dialog later runs
                    // performConfirmedModeSwitch.
                    ExpressionBottomPanel(
                        modes = ExpressionMode.entries,
                        selectedMode = selectedMode,
                        isLocked = isModeSelectionLocked,
                        onSelectMode = { mode ->
                            handleModeSelection(
                                mode = mode,
                                selectedMode = selectedMode,
                                activeModeContent = currentContent,
                                isModeSelectionLocked = isModeSelectionLocked,
                                onDirectSwitch = { selectedMode = mode },
                                onConfirmRequired = { pendingModeSwitch = it }
                            )
                        },
                        content = { currentContent.bottomPanelContent() }
                    )
                }
            }
        }

        // The current mode's overlay sits above the main column and below any dialog declared
        // after it.
        currentContent.overlayContent()

        // The identity check in onConfirm ignores a confirmation whose request was already cleared
        // or replaced. The action then runs at most once for a given request.
        historyDeletionRequest?.let { request ->
            AppConfirmationDialog(
                title = request.title,
                message = request.message,
                cancelTitle = "取消",
                confirmTitle = request.confirmTitle,
                onCancel = { historyDeletionRequest = null },
                onConfirm = {
                    if (historyDeletionRequest !== request) return@AppConfirmationDialog
                    // The request is cleared before the suspend deletion is launched, so the
                    // dialog closes at once and the deletion runs only once.
                    historyDeletionRequest = null
                    coroutineScope.launch {
                        request.confirmAction()
                    }
                }
            )
        }

        // The pending switch is cleared before the confirmed switch runs.
        pendingModeSwitch?.let { request ->
            AppConfirmationDialog(
                title = "切换模式",
                message = request.message,
                cancelTitle = "取消",
                confirmTitle = "确认切换",
                onCancel = { pendingModeSwitch = null },
                onConfirm = {
                    pendingModeSwitch = null
                    performConfirmedModeSwitch(
                        translationContent = { translationContent },
                        correctionContent = { correctionContent },
                        state = selectedModeState,
                        scope = coroutineScope,
                        dependencies = dependencies,
                        translationLifecycleIdState = translationLifecycleIdState,
                        correctionLifecycleIdState = correctionLifecycleIdState,
                        request = request,
                    )
                }
            )
        }

        // Confirming clears the request, stops the selected mode's lifecycle and then opens the
        // vocabulary book, in that order, through the bound wrapper. Cancelling only clears the
        // request.
        pendingVocabularyBookEntry?.let { request ->
            AppConfirmationDialog(
                title = "退出${request.modeTitle}模式",
                message = "进入生词本需要先退出${request.modeName}，确认退出吗？",
                cancelTitle = "取消",
                confirmTitle = "确认",
                onCancel = { pendingVocabularyBookEntry = null },
                onConfirm = ::confirmVocabularyBookEntry
            )
        }

        // Same flow as the vocabulary book dialog, ending in the scenario practice callback.
        pendingScenarioPracticeEntry?.let { request ->
            AppConfirmationDialog(
                title = "退出${request.modeTitle}模式",
                message = "开始情景练习需要先退出${request.modeName}，确认退出吗？",
                cancelTitle = "取消",
                confirmTitle = "确认",
                onCancel = { pendingScenarioPracticeEntry = null },
                onConfirm = ::confirmScenarioPracticeEntry
            )
        }
    }
}

/**
 * Lays out the header row with 16 dp side and 12 dp vertical padding, and hands every flag and
 * callback to the cluster. The connection status is always requested, because showBluetoothAction
 * is passed as true.
 */
@Composable
private fun ExpressionHeader(
    hasHistory: Boolean,
    showVocabularyBookAction: Boolean,
    showScenarioPracticeAction: Boolean,
    showSettingsAction: Boolean,
    bluetoothActionEnabled: Boolean,
    isDeviceConnected: Boolean,
    showOtaRedDotOnSettings: Boolean,
    scenarioPracticeRed: Boolean,
    showScenarioPracticeGenerating: Boolean,
    onDeleteAll: () -> Unit,
    onOpenVocabularyBook: () -> Unit,
    onOpenScenarioPractice: () -> Unit,
    onOpenSettings: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ExpressionHeaderActionsCluster(
            clearEnabled = hasHistory,
            showBluetoothAction = true,
            bluetoothActionEnabled = bluetoothActionEnabled,
            isDeviceConnected = isDeviceConnected,
            showOtaRedDotOnSettings = showOtaRedDotOnSettings,
            onDeleteAll = onDeleteAll,
            onVocabularyBook = onOpenVocabularyBook,
            onScenarioPractice = onOpenScenarioPractice,
            onSettings = onOpenSettings,
            showVocabularyBookAction = showVocabularyBookAction,
            showScenarioPracticeAction = showScenarioPracticeAction,
            showSettingsAction = showSettingsAction,
            scenarioPracticeRed = scenarioPracticeRed,
            showScenarioPracticeGenerating = showScenarioPracticeGenerating
        )
    }
}

/**
 * The connection status sits at the start; the clear, vocabulary book, scenario practice and
 * settings entries sit at the end, each shown only when its flag is set.
 */
@Composable
private fun ExpressionHeaderActionsCluster(
    clearEnabled: Boolean,
    showBluetoothAction: Boolean,
    bluetoothActionEnabled: Boolean,
    isDeviceConnected: Boolean,
    showOtaRedDotOnSettings: Boolean,
    onDeleteAll: () -> Unit,
    onVocabularyBook: () -> Unit,
    onScenarioPractice: () -> Unit,
    onSettings: () -> Unit,
    showVocabularyBookAction: Boolean,
    showScenarioPracticeAction: Boolean,
    showSettingsAction: Boolean,
    scenarioPracticeRed: Boolean,
    showScenarioPracticeGenerating: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The status header goes to the start of the row and the action row to the end, because of
        // SpaceBetween.
        if (showBluetoothAction) ExpressionDeviceConnectionHeader(connected = isDeviceConnected)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Always present, but clickable only while the current mode has history.
            HeaderActionEntry(
                label = "清空",
                iconRes = AppArtwork.delete,
                contentDescription = "清空",
                modifier = Modifier.appPlainClickable(enabled = clearEnabled, onClick = onDeleteAll),
            )
            // Clickability follows bluetoothActionEnabled, which ExpressionScreen sets to the
            // inverse of the mode-selection lock. The click handler also checks the lock itself.
            if (showVocabularyBookAction) {
                HeaderActionEntry(
                    label = "生词本",
                    iconRes = AppArtwork.vocabularyBook,
                    contentDescription = "生词本",
                    modifier = Modifier.appPlainClickable(enabled = bluetoothActionEnabled, onClick = onVocabularyBook),
                )
            }
            // The entry icon receives the unread-dot flag, the generation-in-progress flag and the
            // same lock-based enabled flag.
            if (showScenarioPracticeAction) {
                ScenarioPracticeEntryIcon(
                    hasNotificationDot = scenarioPracticeRed,
                    isLoading = showScenarioPracticeGenerating,
                    enabled = bluetoothActionEnabled,
                    onClick = onScenarioPractice,
                )
            }
            // The click target wraps both the entry and its dot, so tapping the dot opens settings
            // too. Settings is not gated by the mode-selection lock.
            if (showSettingsAction) {
                Box(modifier = Modifier.appPlainClickable(onClick = onSettings)) {
                    HeaderActionEntry(
                        label = "设置",
                        iconRes = AppArtwork.setting,
                        contentDescription = "设置",
                    )
                    // An 8 dp dot in the top-end corner, moved 4 dp inward, shown while an OTA
                    // notification is flagged.
                    if (showOtaRedDotOnSettings) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = (-4).dp)
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(ExpressionColors.notificationDot),
                        )
                    }
                }
            }
        }
    }
}
