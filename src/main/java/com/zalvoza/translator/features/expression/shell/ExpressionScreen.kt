package com.zalvoza.translator.features.expression.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionBottomPanel
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionInactivityBanner
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleID
import com.zalvoza.translator.shared.AppConfirmationDialog
import com.zalvoza.translator.shared.AppScreen

@Composable
fun ExpressionScreen(
    dependencies: ExpressionScreenDependencies,
    modifier: Modifier = Modifier
) {
    val coroutineScope = rememberCoroutineScope()
    // Starts in Translation on every new composition. Held with remember, not rememberSaveable, so
    // the choice is not restored when the composition is recreated.
    var selectedMode by remember { mutableStateOf(ExpressionMode.Translation) }
    var historyDeletionRequest by remember {
        mutableStateOf<ExpressionHistoryDeletionRequest?>(null)
    }
    var pendingModeSwitch by remember {
        mutableStateOf<ExpressionModeSwitchRequest?>(null)
    }
    var pendingVocabularyBookEntry by remember {
        mutableStateOf<ExpressionVocabularyBookEntryRequest?>(null)
    }
    var pendingScenarioPracticeEntry by remember {
        mutableStateOf<ExpressionScenarioPracticeEntryRequest?>(null)
    }
    // Stays false until the lifecycle effect below reads the owner's current state. Page contexts
    // are first published as inactive.
    var isAppActive by remember {
        mutableStateOf(false)
    }
    // Stays null until a start passes an ID back through the onTranslationLifecycleID or
    // onCorrectionLifecycleID callbacks. Every mode action reads it through a getter lambda, so it
    // always sees the latest value.
    var translationRecognitionLifecycleID by remember {
        mutableStateOf<AppRecognitionLifecycleID?>(null)
    }
    var correctionRecognitionLifecycleID by remember {
        mutableStateOf<AppRecognitionLifecycleID?>(null)
    }
    // Assigned below: both contents are built with a reference to performAppModeIntent.
    lateinit var translationContent: ExpressionModeContent
    lateinit var correctionContent: ExpressionModeContent

    // Passes both the selectedMode value at call time and a currentMode lambda. The lambda lets
    // the handler read the mode again after it has switched it.
    fun performAppModeIntent(intent: ExpressionDeviceModeIntent) {
        performExpressionDeviceModeIntent(
            selectedMode = selectedMode,
            currentMode = { selectedMode },
            onSelectMode = { selectedMode = it },
            translationContent = translationContent,
            correctionContent = correctionContent,
            translationRecognitionPort = dependencies.translationRecognitionPort,
            correctionRecognitionPort = dependencies.correctionRecognitionPort,
            coroutineScope = coroutineScope,
            translationLifecycleID = { translationRecognitionLifecycleID },
            onTranslationLifecycleID = { translationRecognitionLifecycleID = it },
            correctionLifecycleID = { correctionRecognitionLifecycleID },
            onCorrectionLifecycleID = { correctionRecognitionLifecycleID = it },
            intent = intent
        )
    }

    // Reads both lifecycle IDs when called, not when this function was created.
    fun syncDeviceModeCommands() {
        dependencies.syncDeviceModeCommands(
            translationRecognitionLifecycleID,
            translationContent,
            correctionRecognitionLifecycleID,
            correctionContent
        )
    }

    // Clears the request before invoking, so the dialog closes even when no vocabulary book
    // callback is provided.
    fun confirmVocabularyBookEntry() {
        pendingVocabularyBookEntry = null
        dependencies.onOpenVocabularyBook?.invoke()
    }

    fun confirmScenarioPracticeEntry() {
        pendingScenarioPracticeEntry = null
        dependencies.onOpenScenarioPractice?.invoke()
    }

    // Keyed on dependencies. A new dependencies object rebuilds both contents, and the effects
    // keyed on the contents then restart. The function reference is created before the lateinit
    // vars are assigned. It must not be invoked during construction, only later.
    translationContent = remember(dependencies) {
        dependencies.translationModeContent(::performAppModeIntent)
    }
    correctionContent = remember(dependencies) {
        dependencies.correctionModeContent(::performAppModeIntent)
    }
    // Recomputed on every composition. Header, main area, panel, overlay and history observers all
    // follow the selected mode.
    val currentContent = when (selectedMode) {
        ExpressionMode.Translation -> translationContent
        ExpressionMode.Correction -> correctionContent
    }
    val hasCurrentHistory = currentContent.observedHasHistory()
    val translationRecognitionState = translationContent.observedRecognitionState()
    val correctionRecognitionState = correctionContent.observedRecognitionState()
    val currentInactivityBannerMessage = currentContent.observedInactivityBannerMessage()
    // Either mode's transition locks selection, not just the current one. The same flag also
    // disables the Bluetooth action and blocks the vocabulary book and scenario practice entries.
    val isModeSelectionLocked = translationContent.isRecognitionTransitioning() ||
        correctionContent.isRecognitionTransitioning()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Long-lived effects read these holders so they get the latest contents and mode without
    // restarting.
    val currentTranslationContent = rememberUpdatedState(translationContent)
    val currentCorrectionContent = rememberUpdatedState(correctionContent)
    val currentMode by rememberUpdatedState(selectedMode)
    // Runs on first composition and again whenever either recognition state changes. This keeps
    // device mode commands in step with both modes.
    LaunchedEffect(
        translationRecognitionState,
        correctionRecognitionState
    ) {
        syncDeviceModeCommands()
    }
    DisposableEffect(lifecycleOwner) {
        // Captures the State holders, not their values. The observer, which lives as long as
        // lifecycleOwner, then reaches whatever contents are current when an event arrives.
        val activeTranslationContent = currentTranslationContent
        val activeCorrectionContent = currentCorrectionContent
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    isAppActive = true
                    activeTranslationContent.value.onAppActiveChanged(true)
                    activeCorrectionContent.value.onAppActiveChanged(true)
                }

                Lifecycle.Event.ON_PAUSE -> {
                    isAppActive = false
                    activeTranslationContent.value.onAppActiveChanged(false)
                    activeCorrectionContent.value.onAppActiveChanged(false)
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Sets the flag from the current state directly, so it is correct even when no resume or
        // pause event follows registration.
        isAppActive = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        // Leaving the composition or changing owner counts as the app going inactive. Both
        // contents are told, so neither keeps acting as if in the foreground.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            isAppActive = false
            activeTranslationContent.value.onAppActiveChanged(false)
            activeCorrectionContent.value.onAppActiveChanged(false)
        }
    }
    // Page contexts are republished whenever the mode, foreground state or content instances
    // change.
    LaunchedEffect(
        selectedMode,
        isAppActive,
        translationContent,
        correctionContent
    ) {
        updateExpressionModePageContexts(
            selectedMode = selectedMode,
            isAppActive = isAppActive,
            translation = translationContent,
            correction = correctionContent
        )
    }
    // Restarts collection when either content is rebuilt. The mode is read from currentMode,
    // because a mode change alone does not restart this loop.
    LaunchedEffect(dependencies.deviceEvents, translationContent, correctionContent) {
        dependencies.deviceEvents.collect { event ->
            when (event) {
                is ExpressionDeviceEvent.ModeCommand -> performExpressionDeviceModeCommand(
                    command = event.command,
                    selectedMode = currentMode,
                    translationContent = currentTranslationContent.value,
                    correctionContent = currentCorrectionContent.value,
                    onRequireConfirmation = { request ->
                        pendingModeSwitch = request
                    },
                    translationRecognitionPort = dependencies.translationRecognitionPort,
                    correctionRecognitionPort = dependencies.correctionRecognitionPort,
                    coroutineScope = coroutineScope,
                    translationLifecycleID = { translationRecognitionLifecycleID },
                    onTranslationLifecycleID = { translationRecognitionLifecycleID = it },
                    correctionLifecycleID = { correctionRecognitionLifecycleID },
                    onCorrectionLifecycleID = { correctionRecognitionLifecycleID = it }
                )

                is ExpressionDeviceEvent.FunctionCommand -> performExpressionDeviceFunctionCommand(
                    command = event.command,
                    selectedMode = currentMode,
                    translationContent = currentTranslationContent.value,
                    correctionContent = currentCorrectionContent.value,
                    onRequireVocabularyEntryConfirmation = {
                        pendingVocabularyBookEntry = ExpressionVocabularyBookEntryRequest(currentMode)
                    },
                    onRequireScenarioPracticeEntryConfirmation = {
                        pendingScenarioPracticeEntry =
                            ExpressionScenarioPracticeEntryRequest(currentMode)
                    },
                    onOpenVocabularyBook = {
                        dependencies.onOpenVocabularyBook?.invoke()
                    },
                    onOpenScenarioPractice = {
                        dependencies.onOpenScenarioPractice?.invoke()
                    },
                    translationRecognitionPort = dependencies.translationRecognitionPort,
                    correctionRecognitionPort = dependencies.correctionRecognitionPort,
                    coroutineScope = coroutineScope,
                    translationLifecycleID = { translationRecognitionLifecycleID },
                    onTranslationLifecycleID = { translationRecognitionLifecycleID = it },
                    correctionLifecycleID = { correctionRecognitionLifecycleID },
                    onCorrectionLifecycleID = { correctionRecognitionLifecycleID = it }
                )
            }
        }
    }
    // Keyed only on the flow. The mode is read from currentMode at each request, and the request
    // handler may switch modes through onSelectMode.
    LaunchedEffect(dependencies.externalRecognitionStopRequests) {
        dependencies.externalRecognitionStopRequests.collect {
            performExpressionExternalStopRequest(
                selectedMode = currentMode,
                onSelectMode = { selectedMode = it },
                translationContent = translationContent,
                correctionContent = correctionContent,
                translationRecognitionPort = dependencies.translationRecognitionPort,
                correctionRecognitionPort = dependencies.correctionRecognitionPort,
                coroutineScope = coroutineScope,
                translationLifecycleID = { translationRecognitionLifecycleID },
                onTranslationLifecycleID = { translationRecognitionLifecycleID = it },
                correctionLifecycleID = { correctionRecognitionLifecycleID },
                onCorrectionLifecycleID = { correctionRecognitionLifecycleID = it }
            )
        }
    }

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
                // Each header action is shown only when its callback is provided.
                val canOpenVocabularyBook = dependencies.onOpenVocabularyBook != null
                val canOpenScenarioPractice = dependencies.onOpenScenarioPractice != null
                val canOpenSettings = dependencies.onOpenSettings != null
                val canSelectMode = !isModeSelectionLocked
                val deviceConnectionState by dependencies.deviceConnectionState.collectAsState()
                val showOtaRedDotOnSettings by dependencies.otaNotificationRedDot.collectAsState()
                // The owner is optional. Without it, the unread and generating indicators are
                // false.
                val hasUnreadScenariosState = dependencies.scenarioPracticeEntryContentOwner
                    ?.hasUnreadScenarios
                    ?.collectAsState()
                val hasUnreadScenarios = hasUnreadScenariosState?.value ?: false
                val hasActiveGenerationState = dependencies.scenarioPracticeEntryContentOwner
                    ?.hasActiveGeneration
                    ?.collectAsState()
                val hasActiveGeneration = hasActiveGenerationState?.value ?: false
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
                            // Opening the vocabulary book while the current mode is recognizing
                            // needs confirmation first. The request records the mode for the
                            // dialog text.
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
                    // Deletions raised from the main content go through the same confirmation
                    // dialog as delete-all.
                    currentContent.mainContent(
                        { request -> historyDeletionRequest = request }
                    )
                }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(
                        if (currentInactivityBannerMessage == null) 0.dp else 2.dp
                    ),
                    horizontalAlignment = Alignment.Start
                ) {
                    currentInactivityBannerMessage?.let { message ->
                        ExpressionInactivityBanner(
                            message = message,
                            onDismiss = currentContent.dismissInactivityBanner
                        )
                    }
                    ExpressionBottomPanel(
                        modes = ExpressionMode.entries,
                        selectedMode = selectedMode,
                        isModeSelectionLocked = isModeSelectionLocked,
                        onSelectMode = { mode ->
                            handleModeSelection(
                                targetMode = mode,
                                currentMode = selectedMode,
                                currentContent = currentContent,
                                isModeSelectionLocked = isModeSelectionLocked,
                                onSelectMode = { selectedMode = mode },
                                onRequireConfirmation = { pendingModeSwitch = it }
                            )
                        },
                        content = { currentContent.panelContent() }
                    )
                }
            }
        }

        // Drawn after AppScreen inside the Box, so it sits above the main layout. The dialogs
        // below are drawn later still and sit above it.
        currentContent.overlayContent()

        historyDeletionRequest?.let { request ->
            AppConfirmationDialog(
                title = request.title,
                message = request.message,
                dismissTitle = "取消",
                confirmTitle = request.confirmTitle,
                onDismiss = { historyDeletionRequest = null },
                onConfirm = {
                    coroutineScope.launch {
                        // The request is cleared only after the suspend deletion returns. The
                        // dialog stays shown until then.
                        request.confirmDeletion()
                        historyDeletionRequest = null
                    }
                }
            )
        }

        // confirmExpressionModeSwitch is given onDismiss so it decides when the pending switch is
        // cleared.
        pendingModeSwitch?.let { request ->
            AppConfirmationDialog(
                title = "切换模式",
                message = request.message,
                dismissTitle = "取消",
                confirmTitle = "确认切换",
                onDismiss = { pendingModeSwitch = null },
                onConfirm = {
                    confirmExpressionModeSwitch(
                        request = request,
                        translationContent = translationContent,
                        correctionContent = correctionContent,
                        onSelectMode = { selectedMode = it },
                        translationRecognitionPort = dependencies.translationRecognitionPort,
                        correctionRecognitionPort = dependencies.correctionRecognitionPort,
                        coroutineScope = coroutineScope,
                        translationLifecycleID = { translationRecognitionLifecycleID },
                        onTranslationLifecycleID = { translationRecognitionLifecycleID = it },
                        correctionLifecycleID = { correctionRecognitionLifecycleID },
                        onCorrectionLifecycleID = { correctionRecognitionLifecycleID = it },
                        onDismiss = { pendingModeSwitch = null }
                    )
                }
            )
        }

        // Title and message use the mode stored in the request, which is the mode at the time of
        // the tap or device command.
        pendingVocabularyBookEntry?.let { request ->
            AppConfirmationDialog(
                title = "退出${request.modeTitle}模式",
                message = "进入生词本需要先退出${request.modeName}，确认退出吗？",
                dismissTitle = "取消",
                confirmTitle = "确认",
                onDismiss = { pendingVocabularyBookEntry = null },
                onConfirm = ::confirmVocabularyBookEntry
            )
        }

        pendingScenarioPracticeEntry?.let { request ->
            AppConfirmationDialog(
                title = "退出${request.modeTitle}模式",
                message = "开始情景练习需要先退出${request.modeName}，确认退出吗？",
                dismissTitle = "取消",
                confirmTitle = "确认",
                onDismiss = { pendingScenarioPracticeEntry = null },
                onConfirm = ::confirmScenarioPracticeEntry
            )
        }
    }
}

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
        // The Bluetooth action is always shown but is enabled only while no recognition is
        // transitioning. Clearing is enabled only when the current mode has history.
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
