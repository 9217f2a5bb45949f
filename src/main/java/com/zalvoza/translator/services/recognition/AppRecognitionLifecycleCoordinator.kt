/*
 * Coordinates recognition sessions so that at most one lifecycle is current, and keeps a paired
 * device informed through commands and responses. activate and registerExternallyStartedActivation
 * create a lifecycle with a fresh ID, retire the previous one, and may record a PendingActivation
 * whose command or response is held back until update reports the new session running or failing.
 * update takes each session state change: it feeds analytics, decides whether a stop command goes
 * out for a session leaving the running state, and advances the pending activation. Several ID
 * sets and pendingSuppressedSourceStop are shared between these paths so that a mode switch
 * neither sends a redundant stop command nor drops one that is still owed.
 */
package com.zalvoza.translator.services.recognition

import android.os.SystemClock
import com.zalvoza.translator.shared.observability.AppLogger
import com.zalvoza.translator.shared.observability.AppRecognitionAnalyticsTracking
import com.zalvoza.translator.shared.observability.NoopAppRecognitionAnalyticsTracker

/**
 * The serial number and clock are injectable functions. A null serial number is passed to
 * analytics through orEmpty. The default clock is elapsed realtime, so mode durations are measured
 * on a monotonic clock rather than wall time.
 */
class AppRecognitionLifecycleCoordinator(
    private val preflight: AppRecognitionLifecyclePreflighting = AllowingAppRecognitionLifecyclePreflight,
    private val commandPolicy: AppRecognitionDeviceCommandPolicy = AppRecognitionDeviceCommandPolicy(),
    private val commandSender: AppRecognitionDeviceCommandSending,
    private val analyticsTracker: AppRecognitionAnalyticsTracking = NoopAppRecognitionAnalyticsTracker,
    private val deviceSerialNumberProvider: () -> String? = {
        AppLogger.shared
            .contextSnapshot()
            .normalizedDeviceSerialNumber
    },
    private val currentTimeMilliseconds: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Pairs a lifecycle with the adapter that runs it. isValid turns false once the lifecycle is
    // replaced or deactivated. After that, deactivate ignores the record, and update ignores it
    // unless it is the source of the pending switch or is in appDeactivationLifecycleIDs.
    private data class LifecycleRecord(
        val lifecycle: AppRecognitionLifecycle,
        val adapter: AppRecognitionSessionAdapting,
        var isValid: Boolean = true,
    )

    // Holds work for the newest lifecycle until update reports it running. App activations hold a
    // device command from the policy; device activations hold the response owed to the device.
    // suppressedSourceMode is the mode being replaced. didStart records that an activation
    // progress state was seen, which changes how a later state is judged as a failure.
    private data class PendingActivation(
        val lifecycle: AppRecognitionLifecycle,
        val command: AppRecognitionDeviceCommand?,
        val suppressedSourceMode: AppRecognitionMode?,
        val response: AppRecognitionDeviceResponseSending?,
        val didStart: Boolean = false,
    ) {
        /**
         * True only when the mode being stopped is the replaced mode and the pending command
         * equals that mode's stop command. The stop is then skipped because the same command goes
         * out when the new lifecycle runs. Example: replacing Correction with a pending command
         * equal to stopCommand(Correction) suppresses the Correction stop; any other mode, or a
         * null command, does not.
         */
        fun suppressesStop(
            sourceMode: AppRecognitionMode,
            commandPolicy: AppRecognitionDeviceCommandPolicy,
        ): Boolean {
            if (suppressedSourceMode != sourceMode) return false
            val replacementCommand = command ?: return false
            return commandPolicy.stopCommand(sourceMode) == replacementCommand
        }
    }

    // Invalidation only flips a flag and does not remove the record, so late state updates from a
    // replaced or stopping session can still be matched to their lifecycle and adapter.
    private val lifecycles: MutableMap<AppRecognitionLifecycleID, LifecycleRecord> = mutableMapOf()
    private var currentLifecycle: AppRecognitionLifecycle? = null
    private var pendingActivation: PendingActivation? = null
    // Mode whose stop command is owed but deferred because its source session was still running
    // when the pending activation ended. sendStopCommandIfNeeded sends it when a lifecycle of that
    // mode leaves the running state.
    private var pendingSuppressedSourceStop: AppRecognitionMode? = null
    // previousStates holds the state before the current update and is used for transition checks.
    // latestStates is read by deactivate and releaseSuppressedSourceStopWhenReady to see whether a
    // session is running right now.
    private val previousStates: MutableMap<AppRecognitionLifecycleID, RecognitionSessionState> = mutableMapOf()
    private val latestStates: MutableMap<AppRecognitionLifecycleID, RecognitionSessionState> = mutableMapOf()
    // Maps a pending lifecycle to the lifecycle it replaced, or to null when nothing was current.
    // update uses this to keep accepting the replaced session while the switch is pending.
    private val sourceLifecycleByPendingLifecycleID: MutableMap<AppRecognitionLifecycleID, AppRecognitionLifecycle?> =
        mutableMapOf()
    private val consumedSuppressedSourceStopModes: MutableSet<AppRecognitionMode> = mutableSetOf()
    // Lifecycles whose next running-to-stopped transition must not send a stop command, because
    // the device caused the stop or a stop was already sent. That transition consumes the entry.
    private val stopSuppressionLifecycleIDs: MutableSet<AppRecognitionLifecycleID> = mutableSetOf()
    // Lifecycles being stopped by the app, or source sessions with a deferred stop. update keeps
    // processing them after invalidation until they are seen leaving the running state.
    private val appDeactivationLifecycleIDs: MutableSet<AppRecognitionLifecycleID> = mutableSetOf()
    // Lifecycles still waiting for their first running state, so each one reports at most one mode
    // start or start failure.
    private val pendingModeStartLifecycleIDs: MutableSet<AppRecognitionLifecycleID> = mutableSetOf()
    // Start times taken from currentTimeMilliseconds. An entry exists only between a reported
    // start and the matching stop report.
    private val modeSessionStartTimeMilliseconds: MutableMap<AppRecognitionLifecycleID, Long> = mutableMapOf()

    suspend fun activate(
        adapter: AppRecognitionSessionAdapting,
        source: AppRecognitionLifecycleActivationSource,
        response: AppRecognitionDeviceResponseSending? = null,
    ): AppRecognitionLifecycleActivationResult {
        // Both checks run before any state changes, so a rejection leaves the current lifecycle
        // untouched. A waiting device is told that the start failed, relative to the current mode.
        when (val preflightResult = preflight.canStartRecognition(adapter.mode)) {
            AppRecognitionLifecyclePreflightResult.Allowed -> Unit
            is AppRecognitionLifecyclePreflightResult.Rejected -> {
                response?.sendRecognitionDeviceResponse(
                    deviceResponseResult(
                        targetMode = adapter.mode,
                        sourceMode = currentLifecycle?.mode,
                        succeeded = false,
                    ),
                )
                // Reported directly rather than through trackModeStartFailedIfPending, because no
                // lifecycle has been created yet.
                trackModeStartFailed(adapter.mode)
                return AppRecognitionLifecycleActivationResult.rejected(preflightResult.message)
            }
        }

        when (val decision = adapter.canStartRecognition()) {
            AppRecognitionSessionStartDecision.Allowed -> Unit
            is AppRecognitionSessionStartDecision.Rejected -> {
                response?.sendRecognitionDeviceResponse(
                    deviceResponseResult(
                        targetMode = adapter.mode,
                        sourceMode = currentLifecycle?.mode,
                        succeeded = false,
                    ),
                )
                trackModeStartFailed(adapter.mode)
                return AppRecognitionLifecycleActivationResult.rejected(decision.message)
            }
        }

        val previousLifecycle = currentLifecycle
        // Each activation gets a fresh ID even for the same mode, so updates tagged with an older
        // ID can be told apart.
        val lifecycle = AppRecognitionLifecycle(id = AppRecognitionLifecycleID(), mode = adapter.mode)
        lifecycles[lifecycle.id] = LifecycleRecord(lifecycle = lifecycle, adapter = adapter)
        previousStates[lifecycle.id] = RecognitionSessionState.Idle
        latestStates[lifecycle.id] = RecognitionSessionState.Idle
        pendingModeStartLifecycleIDs += lifecycle.id
        // A deferred source stop left over from an earlier switch is discarded once a new
        // activation begins.
        pendingSuppressedSourceStop = null
        consumedSuppressedSourceStopModes.clear()

        if (previousLifecycle != null) {
            // Invalidating before stopping means the old session's later updates are processed
            // only while it is the source of the pending activation. It also reports the old
            // mode's stop to analytics if that mode had started.
            invalidateLifecycle(previousLifecycle)
            lifecycles[previousLifecycle.id]?.adapter?.stopRecognition(previousLifecycle.id.rawValue)
        }

        currentLifecycle = lifecycle
        // App activations queue the policy's activation command for the new and previous modes,
        // and nothing is queued when the policy returns null. Other sources queue only the
        // caller's response, so no pending activation exists when no response was given.
        pendingActivation =
            if (source == AppRecognitionLifecycleActivationSource.App) {
                val command =
                    commandPolicy.activationCommand(
                        lifecycle.mode,
                        previousLifecycle?.mode,
                    )
                command?.let {
                    PendingActivation(
                        lifecycle = lifecycle,
                        command = it,
                        suppressedSourceMode = previousLifecycle?.mode,
                        response = null,
                    )
                }
            } else {
                response?.let {
                    PendingActivation(
                        lifecycle = lifecycle,
                        command = null,
                        suppressedSourceMode = previousLifecycle?.mode,
                        response = it,
                    )
                }
            }
        // Recorded before starting so that update can find the replaced lifecycle as soon as the
        // new session reports states.
        sourceLifecycleByPendingLifecycleID[lifecycle.id] = previousLifecycle

        // A false return fails the activation at once: the start failure is tracked, a waiting
        // device gets a failure response, and a suppressed stop for the replaced mode is released.
        val didStart = adapter.startRecognition(lifecycle.id.rawValue)
        if (!didStart) {
            trackModeStartFailedIfPending(lifecycle)
            failPendingActivation(lifecycle.id)
            return AppRecognitionLifecycleActivationResult.rejected("Recognition did not start")
        }

        return AppRecognitionLifecycleActivationResult.accepted(lifecycle)
    }

    // Registers a session that is already running outside this coordinator. Neither
    // startRecognition nor the previous adapter's stopRecognition is called. Device sources get no
    // pending activation because there is no response to send.
    fun registerExternallyStartedActivation(
        adapter: AppRecognitionSessionAdapting,
        source: AppRecognitionLifecycleActivationSource,
    ): AppRecognitionLifecycleActivationResult {
        val previousLifecycle = currentLifecycle
        val lifecycle = AppRecognitionLifecycle(id = AppRecognitionLifecycleID(), mode = adapter.mode)
        lifecycles[lifecycle.id] = LifecycleRecord(lifecycle = lifecycle, adapter = adapter)
        previousStates[lifecycle.id] = RecognitionSessionState.Idle
        latestStates[lifecycle.id] = RecognitionSessionState.Idle
        pendingModeStartLifecycleIDs += lifecycle.id
        pendingSuppressedSourceStop = null
        consumedSuppressedSourceStopModes.clear()

        // A previous lifecycle of the same mode is not invalidated, so it stays valid beside the
        // new current one. For a different mode started by the device, the old session's coming
        // stop is suppressed because the device caused it.
        if (previousLifecycle != null && previousLifecycle.mode != lifecycle.mode) {
            invalidateLifecycle(previousLifecycle)

            if (source == AppRecognitionLifecycleActivationSource.Device) {
                stopSuppressionLifecycleIDs += previousLifecycle.id
            }
        }

        currentLifecycle = lifecycle
        pendingActivation =
            if (source == AppRecognitionLifecycleActivationSource.App) {
                val command =
                    commandPolicy.activationCommand(
                        lifecycle.mode,
                        previousLifecycle?.mode,
                    )
                command?.let {
                    PendingActivation(
                        lifecycle = lifecycle,
                        command = it,
                        suppressedSourceMode = previousLifecycle?.mode,
                        response = null,
                    )
                }
            } else {
                null
            }
        sourceLifecycleByPendingLifecycleID[lifecycle.id] = previousLifecycle
        return AppRecognitionLifecycleActivationResult.accepted(lifecycle)
    }

    fun deactivate(
        lifecycleID: AppRecognitionLifecycleID,
        source: AppRecognitionLifecycleActivationSource,
    ) {
        // Unknown or already invalid IDs are ignored, so repeated calls do nothing.
        val record = lifecycles[lifecycleID]?.takeIf { it.isValid } ?: return

        // A device-originated stop needs no command back. An app stop sends the stop command
        // immediately only if the last known state is running, and then suppresses the stop that
        // update would otherwise send on the transition.
        if (source == AppRecognitionLifecycleActivationSource.Device) {
            stopSuppressionLifecycleIDs += record.lifecycle.id
        } else {
            // Keeps update processing this lifecycle after it is invalidated below, until it is
            // seen leaving the running state.
            appDeactivationLifecycleIDs += lifecycleID
            latestStates[lifecycleID]?.let { state ->
                if (state.isAppRecognitionRunning) {
                    sendStopCommand(record.lifecycle.mode)
                    stopSuppressionLifecycleIDs += record.lifecycle.id
                }
            }
        }

        invalidateLifecycle(record.lifecycle)
        if (currentLifecycle?.id == lifecycleID) {
            currentLifecycle = null
        }
        // Acts only if this is the pending lifecycle, in which case a waiting device response is
        // answered with failure.
        failPendingActivation(lifecycleID)
        record.adapter.stopRecognition(lifecycleID.rawValue)
    }

    fun update(
        lifecycleID: AppRecognitionLifecycleID,
        state: RecognitionSessionState,
    ) {
        val record = lifecycles[lifecycleID] ?: return
        // Invalidated lifecycles are still tracked while they are the source of a pending switch, have a deferred stop, or are being stopped by the app.
        val pendingSourceLifecycleID = pendingActivation?.lifecycle?.let { sourceLifecycleByPendingLifecycleID[it.id]?.id }
        if (!record.isValid && lifecycleID != pendingSourceLifecycleID && lifecycleID !in appDeactivationLifecycleIDs) return

        // Defaults to Idle, which matches the entry written when the lifecycle was created.
        val previousState = previousStates[lifecycleID] ?: RecognitionSessionState.Idle
        latestStates[lifecycleID] = state
        // Order matters: analytics and the stop decision compare against the old previousState and
        // read the pending activation before it may be cleared. Only a lifecycle that is still
        // valid can advance the pending activation.
        trackModeAnalyticsIfNeeded(record.lifecycle, previousState, state)
        sendStopCommandIfNeeded(record.lifecycle, previousState, state)
        if (record.isValid) {
            sendPendingActivationIfReady(record.lifecycle, state)
        }
        // Stored only after all checks, so each transition is evaluated once.
        previousStates[lifecycleID] = state
        // Example: an app-deactivated lifecycle that goes from running to stopped leaves the set,
        // and its later updates are then dropped as invalid.
        if (
            lifecycleID in appDeactivationLifecycleIDs &&
            previousState.isAppRecognitionRunning &&
            !state.isAppRecognitionRunning
        ) {
            appDeactivationLifecycleIDs -= lifecycleID
        }
    }

    fun failPendingActivation(lifecycleID: AppRecognitionLifecycleID) {
        // Does nothing unless the given ID belongs to the pending lifecycle.
        val pendingLifecycleID = pendingActivation?.lifecycle?.id ?: return
        if (pendingLifecycleID != lifecycleID) return

        pendingActivation?.let { pending ->
            pending.response?.sendRecognitionDeviceResponse(
                deviceResponseResult(
                    targetMode = pending.lifecycle.mode,
                    sourceMode = pending.suppressedSourceMode,
                    succeeded = false,
                ),
            )
            // Runs while pendingActivation is still set, because
            // releaseSuppressedSourceStopWhenReady reads the replaced mode and the source
            // lifecycle from it.
            releaseSuppressedSourceStopWhenReady()
        }
        pendingActivation = null
        sourceLifecycleByPendingLifecycleID.remove(lifecycleID)
    }

    private fun invalidateLifecycle(lifecycle: AppRecognitionLifecycle) {
        lifecycles[lifecycle.id]?.isValid = false
        // Removing the start marker means an invalidated lifecycle later reports neither a start
        // nor a start failure. Any started analytics session is closed here.
        pendingModeStartLifecycleIDs -= lifecycle.id
        trackModeStoppedIfActive(lifecycle)
    }

    private fun trackModeAnalyticsIfNeeded(
        lifecycle: AppRecognitionLifecycle,
        previousState: RecognitionSessionState,
        currentState: RecognitionSessionState,
    ) {
        // The first running state completes the pending start and records the time. The return
        // skips the stop check for this update.
        if (lifecycle.id in pendingModeStartLifecycleIDs && currentState.isAppRecognitionRunning) {
            pendingModeStartLifecycleIDs -= lifecycle.id
            modeSessionStartTimeMilliseconds[lifecycle.id] = currentTimeMilliseconds()
            analyticsTracker.trackModeStarted(
                modeID = lifecycle.mode.analyticsModeID,
                deviceSerialNumber = deviceSerialNumberProvider().orEmpty(),
                sourceLanguage = lifecycles[lifecycle.id]?.adapter?.modeStartedAnalyticsSourceLanguage,
                targetLanguage = lifecycles[lifecycle.id]?.adapter?.modeStartedAnalyticsTargetLanguage,
            )
            return
        }

        // Start failure is judged from the transition, not from the current state alone.
        if (
            lifecycle.id in pendingModeStartLifecycleIDs &&
            currentState.isAppRecognitionStartFailure(
                previousState = previousState,
            )
        ) {
            trackModeStartFailedIfPending(lifecycle)
            return
        }

        if (previousState.isAppRecognitionRunning && !currentState.isAppRecognitionRunning) {
            trackModeStoppedIfActive(lifecycle)
        }
    }

    private fun trackModeStoppedIfActive(lifecycle: AppRecognitionLifecycle) {
        // Removing the start time limits the stop report to once per started lifecycle, whether a
        // transition or an invalidation triggers it. Example: started at 10000 and now 12500 gives
        // 2500; a negative difference is clamped to 0.
        val startedAt = modeSessionStartTimeMilliseconds.remove(lifecycle.id) ?: return
        analyticsTracker.trackModeStopped(
            modeID = lifecycle.mode.analyticsModeID,
            deviceSerialNumber = deviceSerialNumberProvider().orEmpty(),
            durationMilliseconds = (currentTimeMilliseconds() - startedAt).coerceAtLeast(0),
        )
    }

    private fun trackModeStartFailed(mode: AppRecognitionMode) {
        analyticsTracker.trackModeStartFailed(
            modeID = mode.analyticsModeID,
            deviceSerialNumber = deviceSerialNumberProvider().orEmpty(),
        )
    }

    private fun trackModeStartFailedIfPending(lifecycle: AppRecognitionLifecycle) {
        // remove returns false when the start was already resolved or the lifecycle was
        // invalidated, so a failure is never reported twice.
        if (!pendingModeStartLifecycleIDs.remove(lifecycle.id)) return
        trackModeStartFailed(lifecycle.mode)
    }

    private fun sendStopCommandIfNeeded(
        lifecycle: AppRecognitionLifecycle,
        previousState: RecognitionSessionState,
        currentState: RecognitionSessionState,
    ) {
        // Acts only on a running-to-not-running transition. The cases are checked in priority
        // order. A suppressed lifecycle consumes its entry and also clears any deferred source
        // stop. A deferred stop for this mode is sent now. A stop equal to the pending activation
        // command is skipped. Otherwise the mode's stop command is sent.
        if (!previousState.isAppRecognitionRunning || currentState.isAppRecognitionRunning) return
        if (stopSuppressionLifecycleIDs.remove(lifecycle.id)) {
            pendingSuppressedSourceStop = null
            return
        }
        pendingSuppressedSourceStop?.let { suppressedMode ->
            if (suppressedMode == lifecycle.mode) {
                pendingSuppressedSourceStop = null
                sendStopCommand(lifecycle.mode)
                return
            }
        }
        pendingActivation?.let { pending ->
            if (pending.suppressesStop(lifecycle.mode, commandPolicy)) {
                return
            }
        }
        sendStopCommand(lifecycle.mode)
    }

    private fun sendPendingActivationIfReady(
        lifecycle: AppRecognitionLifecycle,
        state: RecognitionSessionState,
    ) {
        // Only the pending lifecycle can advance the activation. A running state sends the queued
        // command, the success response, or both. A progress state marks didStart. A failure
        // state, judged with didStart, sends the failure response and releases the replaced mode's
        // stop. Any other state leaves the activation pending.
        val pending = pendingActivation ?: return
        if (pending.lifecycle.id != lifecycle.id) return

        if (state.isAppRecognitionRunning) {
            pending.command?.let {
                logDeviceCommandPrepare(it.rawValue, lifecycle.mode)
                commandSender.sendRecognitionDeviceCommand(it)
            }
            pending.response?.let {
                val responseResult =
                    deviceResponseResult(
                        targetMode = lifecycle.mode,
                        sourceMode = pending.suppressedSourceMode,
                        succeeded = true,
                    )
                logDeviceReplyRequested(responseResult, lifecycle.mode, passed = true)
                it.sendRecognitionDeviceResponse(responseResult)
            }
            pendingActivation = null
            return
        }

        if (state.isAppRecognitionActivationProgressState) {
            pendingActivation = pending.copy(didStart = true)
            return
        }

        if (state.isAppRecognitionActivationFailureState(pending.didStart)) {
            pending.response?.let {
                val responseResult =
                    deviceResponseResult(
                        targetMode = lifecycle.mode,
                        sourceMode = pending.suppressedSourceMode,
                        succeeded = false,
                    )
                logDeviceReplyRequested(responseResult, lifecycle.mode, passed = false)
                it.sendRecognitionDeviceResponse(responseResult)
            }
            // Called before pendingActivation is cleared, so the replaced mode and source
            // lifecycle can still be read.
            releaseSuppressedSourceStopWhenReady()
            pendingActivation = null
        }
    }

    private fun releaseSuppressedSourceStopWhenReady() {
        // The mode comes from the pending activation, or else from an earlier deferred stop; if
        // neither exists, nothing happens. A mode found in consumedSuppressedSourceStopModes is
        // removed and no stop is sent.
        val suppressedSourceMode =
            pendingActivation?.suppressedSourceMode
                ?: pendingSuppressedSourceStop
                ?: return
        if (consumedSuppressedSourceStopModes.remove(suppressedSourceMode)) return

        val sourceLifecycle =
            pendingActivation
                ?.let { sourceLifecycleByPendingLifecycleID[it.lifecycle.id] }
        val sourceState = sourceLifecycle?.let { latestStates[it.id] }
        // If the replaced session is still running, its stop waits until update sees it stop.
        // Otherwise the stop is sent now.
        if (sourceState?.isAppRecognitionRunning == true) {
            pendingSuppressedSourceStop = suppressedSourceMode
            // Keeps update accepting the source lifecycle until it is seen leaving the running state.
            sourceLifecycle?.let { appDeactivationLifecycleIDs += it.id }
            return
        }
        sendStopCommand(suppressedSourceMode)
    }

    private fun sendStopCommand(mode: AppRecognitionMode) {
        // The policy may have no stop command for a mode, in which case nothing is logged or sent.
        commandPolicy.stopCommand(mode)?.let {
            logDeviceCommandPrepare(it.rawValue, mode)
            commandSender.sendRecognitionDeviceCommand(it)
        }
    }

    private fun deviceResponseResult(
        targetMode: AppRecognitionMode,
        sourceMode: AppRecognitionMode?,
        succeeded: Boolean,
    ): AppRecognitionDeviceResponseResult =
        when {
            sourceMode == AppRecognitionMode.Translation && targetMode == AppRecognitionMode.Correction -> {
                if (succeeded) {
                    AppRecognitionDeviceResponseResult.SwitchToCorrectionSucceeded
                } else {
                    AppRecognitionDeviceResponseResult.SwitchToCorrectionFailed
                }
            }

            sourceMode == AppRecognitionMode.Correction && targetMode == AppRecognitionMode.Translation -> {
                if (succeeded) {
                    AppRecognitionDeviceResponseResult.SwitchToTranslationSucceeded
                } else {
                    AppRecognitionDeviceResponseResult.SwitchToTranslationFailed
                }
            }

            targetMode == AppRecognitionMode.Correction -> {
                if (succeeded) {
                    AppRecognitionDeviceResponseResult.CorrectionStartSucceeded
                } else {
                    AppRecognitionDeviceResponseResult.CorrectionStartFailed
                }
            }

            else -> {
                if (succeeded) {
                    AppRecognitionDeviceResponseResult.TranslationStartSucceeded
                } else {
                    AppRecognitionDeviceResponseResult.TranslationStartFailed
                }
            }
        }
}
