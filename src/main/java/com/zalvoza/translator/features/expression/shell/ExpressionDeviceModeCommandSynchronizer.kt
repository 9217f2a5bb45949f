/*
 * Mirrors changes in the translation and correction session states to the device as mode commands,
 * without echoing commands the device itself asked for. update compares each new state pair with
 * the previous one: a running-to-stopped change sends a stop, and an activation the app registered
 * is sent once its target reaches Running. Device intents mark stops to swallow, while a pending
 * app switch holds back the stop of the mode it leaves and releases that stop only if activation
 * fails.
 */
package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.services.recognition.RecognitionSessionState

internal class ExpressionDeviceModeCommandSynchronizer(
    private val commandSender: JieliDeviceModeCommandSending,
    initialTranslationState: RecognitionSessionState,
    initialCorrectionState: RecognitionSessionState,
) {
    private var previousTranslationState = initialTranslationState
    private var previousCorrectionState = initialCorrectionState
    /**
     * App activation waiting for its target to reach Running; a newer one replaces it.
     */
    private var pendingActivationIntent: ExpressionDeviceModeIntent? = null
    /**
     * Set once the target reached Starting or Cleaning, so a later Idle counts as failure.
     */
    private var pendingActivationDidStart = false
    /**
     * Source mode whose released stop waits for that mode's next running-to-stopped change.
     */
    private var pendingSuppressedSourceStopMode: ExpressionMode? = null
    /**
     * Source modes whose stop a device intent already swallowed; a failed switch must not resend
     * it.
     */
    private val consumedSuppressedSourceStopModes = mutableSetOf<ExpressionMode>()

    // Modes whose next running -> stopped transition must not send a stop command to the device.
    private val stopSuppressionModes = mutableSetOf<ExpressionMode>()

    fun registerAppIntent(intent: ExpressionDeviceModeIntent) {
        // Stop intents have no activation target and are ignored; any other intent resets the
        // previous intent's source-stop bookkeeping.
        intent.activationTargetMode ?: return
        pendingSuppressedSourceStopMode = null
        consumedSuppressedSourceStopModes.clear()
        pendingActivationIntent = intent
        pendingActivationDidStart = false
    }

    fun registerDeviceIntent(
        intent: ExpressionDeviceModeIntent,
        selectedMode: ExpressionMode,
    ) {
        // The device stopped this mode itself, so its coming stop is not echoed; the running check
        // uses the last states seen by update.
        intent.stopTargetMode?.let { targetMode ->
            if (targetMode == selectedMode && stateFor(targetMode).isRunning) {
                stopSuppressionModes.add(targetMode)
            }
        }
        // Switching away from a running mode means the device already knows the old mode ends, so
        // its stop is swallowed.
        intent.activationTargetMode?.let { activationTargetMode ->
            if (
                activationTargetMode != selectedMode &&
                stateFor(selectedMode).isRunning
            ) {
                stopSuppressionModes.add(selectedMode)
            }
        }
    }

    fun failPendingActivation() {
        val intent = pendingActivationIntent ?: return
        releaseSuppressedSourceStopWhenReady(intent)
        pendingActivationIntent = null
        pendingActivationDidStart = false
    }

    fun update(
        translationState: RecognitionSessionState,
        correctionState: RecognitionSessionState,
    ) {
        // Stops run first so a pending switch still holds back its source stop in the same update
        // that finds the target Running; previous states are updated last.
        sendStopCommandIfNeeded(
            previousState = previousTranslationState,
            currentState = translationState,
            mode = ExpressionMode.Translation,
        )
        sendStopCommandIfNeeded(
            previousState = previousCorrectionState,
            currentState = correctionState,
            mode = ExpressionMode.Correction,
        )
        sendPendingActivationIfReady(
            translationState = translationState,
            correctionState = correctionState,
        )
        previousTranslationState = translationState
        previousCorrectionState = correctionState
    }

    private fun stateFor(mode: ExpressionMode): RecognitionSessionState {
        return when (mode) {
            ExpressionMode.Translation -> previousTranslationState
            ExpressionMode.Correction -> previousCorrectionState
        }
    }

    private fun sendStopCommandIfNeeded(
        previousState: RecognitionSessionState,
        currentState: RecognitionSessionState,
        mode: ExpressionMode,
    ) {
        if (previousState.isRunning && !currentState.isRunning) {
            // One-shot: the removal consumes the suppression, and recording the mode keeps a
            // failed switch from sending that stop later.
            if (stopSuppressionModes.remove(mode)) {
                pendingSuppressedSourceStopMode = null
                consumedSuppressedSourceStopModes.add(mode)
                return
            }
            if (pendingSuppressedSourceStopMode == mode) {
                pendingSuppressedSourceStopMode = null
                commandSender.sendModeCommand(mode.stopIntent)
                return
            }
            // Example: after an app SwitchToCorrection, Translation going from Running to Idle
            // sends nothing while the switch is pending.
            if (pendingActivationIntent?.suppressesStop(mode) == true) {
                return
            }
            commandSender.sendModeCommand(mode.stopIntent)
        }
    }

    private fun sendPendingActivationIfReady(
        translationState: RecognitionSessionState,
        correctionState: RecognitionSessionState,
    ) {
        val intent = pendingActivationIntent ?: return
        val targetMode = intent.activationTargetMode ?: return
        val targetState = when (targetMode) {
            ExpressionMode.Translation -> translationState
            ExpressionMode.Correction -> correctionState
        }
        if (targetState.isRunning) {
            commandSender.sendModeCommand(intent)
            pendingActivationIntent = null
            pendingActivationDidStart = false
        } else if (targetState.isActivationProgressState) {
            pendingActivationDidStart = true
        } else if (targetState.isActivationFailureState(pendingActivationDidStart)) {
            releaseSuppressedSourceStopWhenReady(
                intent = intent,
                translationState = translationState,
                correctionState = correctionState,
            )
            pendingActivationIntent = null
            pendingActivationDidStart = false
        }
    }

    // Sends the stop for the source mode now, or defers it until that mode stops running.
    private fun releaseSuppressedSourceStopWhenReady(
        intent: ExpressionDeviceModeIntent,
        translationState: RecognitionSessionState? = null,
        correctionState: RecognitionSessionState? = null,
    ) {
        val sourceMode = intent.suppressedSourceMode ?: return
        if (consumedSuppressedSourceStopModes.remove(sourceMode)) {
            return
        }
        val sourceState = when (sourceMode) {
            ExpressionMode.Translation -> translationState ?: previousTranslationState
            ExpressionMode.Correction -> correctionState ?: previousCorrectionState
        }
        if (sourceState.isRunning) {
            pendingSuppressedSourceStopMode = sourceMode
        } else {
            commandSender.sendModeCommand(sourceMode.stopIntent)
        }
    }
}
