/*
 * Collects everything the expression screen takes from outside: builders for the translation and
 * correction mode content, suppliers of recognition session adapters, device state and event
 * flows, command senders and optional navigation callbacks. Every device-facing field has a
 * default, so a caller can pass only the four required functions.
 */
package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.features.scenariopractice.screen.ScenarioPracticeExpressionEntryContentOwner
import com.zalvoza.translator.services.jieli.device.JieliDeviceEvent
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceCommandPolicy
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleCoordinator
import com.zalvoza.translator.services.recognition.AppRecognitionSessionAdapting
import com.zalvoza.translator.services.recognition.NoopAppRecognitionDeviceCommandSender
import com.zalvoza.translator.services.recognition.ExpressionAndScenarioPractice
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Because this is a data class, equality compares the function fields by reference, so two
 * instances built with separate lambdas are not equal.
 */
data class ExpressionScreenDependencies(
    val translationModeContent: (onDeviceModeIntent: (ExpressionDeviceModeIntent) -> Unit) -> ExpressionModeContent,
    val correctionModeContent: (onDeviceModeIntent: (ExpressionDeviceModeIntent) -> Unit) -> ExpressionModeContent,
    val translationRecognitionSessionAdapter: () -> AppRecognitionSessionAdapting?,
    val correctionRecognitionSessionAdapter: () -> AppRecognitionSessionAdapting?,
    val scenarioPracticeEntryContentOwner: ScenarioPracticeExpressionEntryContentOwner? = null,
    val otaNotificationRedDot: StateFlow<Boolean> = MutableStateFlow(false),
    val deviceConnectionState: StateFlow<Boolean> = MutableStateFlow(false),
    val deviceEvents: SharedFlow<JieliDeviceEvent> = MutableSharedFlow(),
    val externalRecognitionStopRequests: SharedFlow<Unit> = MutableSharedFlow(),
    val deviceModeCommandSender: JieliDeviceModeCommandSending = NoopJieliDeviceModeCommandSender,
    val recognitionLifecycleCoordinator: AppRecognitionLifecycleCoordinator =
        AppRecognitionLifecycleCoordinator(
            commandPolicy = AppRecognitionDeviceCommandPolicy.ExpressionAndScenarioPractice,
            commandSender = NoopAppRecognitionDeviceCommandSender,
        ),
    val onOpenVocabularyBook: (() -> Unit)? = null,
    val onOpenScenarioPractice: (() -> Unit)? = null,
    val onOpenSettings: (() -> Unit)? = null,
)
