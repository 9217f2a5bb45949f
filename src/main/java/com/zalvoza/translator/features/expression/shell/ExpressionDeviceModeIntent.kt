/*
 * Defines the mode commands that can come from the device or the app, plus the mappings the
 * synchronizer reads from them. Device events and recognition-service commands are turned into
 * intents, and per-intent properties tell which mode an intent activates, stops or switches away
 * from. handleExpressionDeviceModeIntent applies an intent to the two mode contents, stopping the
 * other mode when needed, and returns the mode to select plus the recognition start to run.
 * Session-state helpers classify states as running, in progress or failed for pending activations.
 */
package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.services.jieli.device.JieliDeviceEvent
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceCommand
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.services.recognition.StartCorrection
import com.zalvoza.translator.services.recognition.StartTranslation
import com.zalvoza.translator.services.recognition.StopCorrection
import com.zalvoza.translator.services.recognition.StopTranslation
import com.zalvoza.translator.services.recognition.SwitchToCorrection
import com.zalvoza.translator.services.recognition.SwitchToTranslation

/**
 * Start and Stop act on one mode; a Switch opens its mode and leaves the other.
 */
sealed class ExpressionDeviceModeIntent {
    data object StartTranslation : ExpressionDeviceModeIntent()

    data object StopTranslation : ExpressionDeviceModeIntent()

    data object StartCorrection : ExpressionDeviceModeIntent()

    data object StopCorrection : ExpressionDeviceModeIntent()

    data object SwitchToTranslation : ExpressionDeviceModeIntent()

    data object SwitchToCorrection : ExpressionDeviceModeIntent()
}

/**
 * Recognition-service commands outside these six give null, so callers get no intent for them.
 */
internal fun AppRecognitionDeviceCommand.expressionDeviceModeIntent(): ExpressionDeviceModeIntent? =
    when (this) {
        AppRecognitionDeviceCommand.StartTranslation -> ExpressionDeviceModeIntent.StartTranslation
        AppRecognitionDeviceCommand.StopTranslation -> ExpressionDeviceModeIntent.StopTranslation
        AppRecognitionDeviceCommand.StartCorrection -> ExpressionDeviceModeIntent.StartCorrection
        AppRecognitionDeviceCommand.StopCorrection -> ExpressionDeviceModeIntent.StopCorrection
        AppRecognitionDeviceCommand.SwitchToTranslation -> ExpressionDeviceModeIntent.SwitchToTranslation
        AppRecognitionDeviceCommand.SwitchToCorrection -> ExpressionDeviceModeIntent.SwitchToCorrection
        else -> null
    }

/**
 * Only the two switches have a target here; starts return null.
 */
internal val ExpressionDeviceModeIntent.switchTargetMode: ExpressionMode?
    get() = when (this) {
        ExpressionDeviceModeIntent.SwitchToTranslation -> ExpressionMode.Translation
        ExpressionDeviceModeIntent.SwitchToCorrection -> ExpressionMode.Correction
        // Listed without else, so adding an intent makes this when fail to compile until it is
        // mapped.
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.StopTranslation,
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.StopCorrection -> null
    }

/**
 * True for every intent except the two stops.
 */
internal val ExpressionDeviceModeIntent.opensExpressionMode: Boolean
    get() = when (this) {
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.SwitchToTranslation,
        ExpressionDeviceModeIntent.SwitchToCorrection -> true
        ExpressionDeviceModeIntent.StopTranslation,
        ExpressionDeviceModeIntent.StopCorrection -> false
    }

/**
 * The mode a start or switch brings up; null for stops, which registerAppIntent ignores and
 * sendPendingActivationIfReady never waits on.
 */
internal val ExpressionDeviceModeIntent.activationTargetMode: ExpressionMode?
    get() = when (this) {
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.SwitchToTranslation -> ExpressionMode.Translation
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.SwitchToCorrection -> ExpressionMode.Correction
        ExpressionDeviceModeIntent.StopTranslation,
        ExpressionDeviceModeIntent.StopCorrection -> null
    }

/**
 * The mode a stop intent ends; registerDeviceIntent swallows that mode's next stop only if it is
 * selected and running.
 */
internal val ExpressionDeviceModeIntent.stopTargetMode: ExpressionMode?
    get() = when (this) {
        ExpressionDeviceModeIntent.StopTranslation -> ExpressionMode.Translation
        ExpressionDeviceModeIntent.StopCorrection -> ExpressionMode.Correction
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.SwitchToTranslation,
        ExpressionDeviceModeIntent.SwitchToCorrection -> null
    }

// A switch suppresses the stop of the mode it switches away from.
internal fun ExpressionDeviceModeIntent.suppressesStop(mode: ExpressionMode): Boolean =
    when (this) {
        ExpressionDeviceModeIntent.SwitchToTranslation -> mode == ExpressionMode.Correction
        ExpressionDeviceModeIntent.SwitchToCorrection -> mode == ExpressionMode.Translation
        // Starts and stops never hold back a stop, so only pending switches affect
        // sendStopCommandIfNeeded.
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.StopTranslation,
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.StopCorrection -> false
    }

/**
 * Same pairing as suppressesStop, given as a value: the mode whose stop a failed switch must
 * release.
 */
internal val ExpressionDeviceModeIntent.suppressedSourceMode: ExpressionMode?
    get() = when (this) {
        ExpressionDeviceModeIntent.SwitchToTranslation -> ExpressionMode.Correction
        ExpressionDeviceModeIntent.SwitchToCorrection -> ExpressionMode.Translation
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.StopTranslation,
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.StopCorrection -> null
    }

/**
 * The device command sent when a mode's session stops running and no suppression applies.
 */
internal val ExpressionMode.stopIntent: ExpressionDeviceModeIntent
    get() = when (this) {
        ExpressionMode.Translation -> ExpressionDeviceModeIntent.StopTranslation
        ExpressionMode.Correction -> ExpressionDeviceModeIntent.StopCorrection
    }

/**
 * Only Running counts, so a session ending from Starting or Cleaning sends no stop to the device.
 */
internal val RecognitionSessionState.isRunning: Boolean
    get() = this is RecognitionSessionState.Running

/**
 * States that keep a pending activation waiting; seeing one sets its started flag.
 */
internal val RecognitionSessionState.isActivationProgressState: Boolean
    get() = when (this) {
        is RecognitionSessionState.Cleaning,
        is RecognitionSessionState.Starting -> true
        RecognitionSessionState.Idle,
        is RecognitionSessionState.Running,
        is RecognitionSessionState.Failed -> false
    }

// Idle and Cleaning count as a failure only if the activation had already started.
internal fun RecognitionSessionState.isActivationFailureState(didStart: Boolean): Boolean =
    when (this) {
        is RecognitionSessionState.Failed -> true
        // Example: with didStart false, Idle right after registering an intent keeps the
        // activation pending.
        RecognitionSessionState.Idle,
        is RecognitionSessionState.Cleaning -> didStart
        is RecognitionSessionState.Starting,
        is RecognitionSessionState.Running -> false
    }

/**
 * Applies the intent to the two contents through the local handler and returns its action; the
 * returned start is not run here.
 */
internal fun handleExpressionDeviceModeIntent(
    intent: ExpressionDeviceModeIntent,
    source: ExpressionDeviceModeIntentSource = ExpressionDeviceModeIntentSource.Device(),
    selectedMode: ExpressionMode,
    translationContent: ExpressionModeContent,
    correctionContent: ExpressionModeContent,
    commandSender: JieliDeviceModeCommandSending = NoopJieliDeviceModeCommandSender,
): ExpressionDeviceModeIntentAction =
    handleExpressionDeviceModeIntentLocally(intent, selectedMode, translationContent, correctionContent)

/**
 * Calls dismissInactivityBanner and stopRecognition directly but only hands back startRecognition,
 * so starting is left to whoever runs the action.
 */
private fun handleExpressionDeviceModeIntentLocally(
    intent: ExpressionDeviceModeIntent,
    selectedMode: ExpressionMode,
    translationContent: ExpressionModeContent,
    correctionContent: ExpressionModeContent,
): ExpressionDeviceModeIntentAction =
    when (intent) {
        // From Correction, both banners are dismissed and correction stops before translation's
        // start is returned; already in Translation, the start is still returned.
        ExpressionDeviceModeIntent.StartTranslation -> {
            if (selectedMode == ExpressionMode.Correction) {
                correctionContent.dismissInactivityBanner()
                correctionContent.stopRecognition()
            }
            translationContent.dismissInactivityBanner()
            ExpressionDeviceModeIntentAction(ExpressionMode.Translation, translationContent.startRecognition)
        }
        // A stop for an unselected mode changes nothing; the default start just returns true.
        ExpressionDeviceModeIntent.StopTranslation -> {
            if (selectedMode == ExpressionMode.Translation) {
                translationContent.stopRecognition()
            }
            // Keeps the current selection, so a stop never changes the selected mode.
            ExpressionDeviceModeIntentAction(selectedMode)
        }
        // Mirror of StartTranslation with the modes swapped.
        ExpressionDeviceModeIntent.StartCorrection -> {
            if (selectedMode == ExpressionMode.Translation) {
                translationContent.dismissInactivityBanner()
                translationContent.stopRecognition()
            }
            correctionContent.dismissInactivityBanner()
            ExpressionDeviceModeIntentAction(ExpressionMode.Correction, correctionContent.startRecognition)
        }
        ExpressionDeviceModeIntent.StopCorrection -> {
            if (selectedMode == ExpressionMode.Correction) {
                correctionContent.stopRecognition()
            }
            ExpressionDeviceModeIntentAction(selectedMode)
        }
        // Unlike StartTranslation, a switch to the selected mode is a no-op: no banner dismissal
        // and no start returned.
        ExpressionDeviceModeIntent.SwitchToTranslation -> {
            if (selectedMode == ExpressionMode.Translation) {
                ExpressionDeviceModeIntentAction(selectedMode)
            } else {
                correctionContent.dismissInactivityBanner()
                correctionContent.stopRecognition()
                translationContent.dismissInactivityBanner()
                ExpressionDeviceModeIntentAction(ExpressionMode.Translation, translationContent.startRecognition)
            }
        }
        ExpressionDeviceModeIntent.SwitchToCorrection -> {
            if (selectedMode == ExpressionMode.Correction) {
                ExpressionDeviceModeIntentAction(selectedMode)
            } else {
                translationContent.dismissInactivityBanner()
                translationContent.stopRecognition()
                correctionContent.dismissInactivityBanner()
                ExpressionDeviceModeIntentAction(ExpressionMode.Correction, correctionContent.startRecognition)
            }
        }
    }

/**
 * Maps device events to intents; scenario practice requests and key, serial number and battery
 * reports give null.
 */
internal fun expressionDeviceModeIntent(event: JieliDeviceEvent): ExpressionDeviceModeIntent? =
    when (event) {
        is JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart -> ExpressionDeviceModeIntent.StartTranslation
        JieliDeviceEvent.DeviceRequestedRealtimeTranslationStop -> ExpressionDeviceModeIntent.StopTranslation
        is JieliDeviceEvent.DeviceRequestedGrammarCorrectionStart -> ExpressionDeviceModeIntent.StartCorrection
        JieliDeviceEvent.DeviceRequestedGrammarCorrectionStop -> ExpressionDeviceModeIntent.StopCorrection
        is JieliDeviceEvent.DeviceRequestedSwitchToRealtimeTranslation -> ExpressionDeviceModeIntent.SwitchToTranslation
        is JieliDeviceEvent.DeviceRequestedSwitchToGrammarCorrection -> ExpressionDeviceModeIntent.SwitchToCorrection
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStart,
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStop,
        is JieliDeviceEvent.DeviceSecretKeyReceived,
        is JieliDeviceEvent.DeviceSerialNumberReceived,
        is JieliDeviceEvent.DeviceBatteryStateChanged -> null
    }
