/*
 * Turns readiness results into UI: a connecting overlay while a check runs, a dialog for whatever
 * blocks it, and a success toast when a shown overlay ends in Ready. canProceed runs the
 * controller's ensureReady inside runReadinessWithConnectionLoading, maps non-Ready results to
 * dialogs through handleResult, and then, for record, playback and scenario-practice triggers,
 * also checks the audio route. A separate collector started by startDeviceDisconnectObservation
 * reacts when RcspReady gives way to a disconnect. Dialog and overlay state live in two StateFlows
 * written from coroutines in scope, and confirmDialog runs the chosen action before re-running the
 * check.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.jieli.JieliGateDiagnostics
import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteNotReadyReason
import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteReadinessPresenting
import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteReadinessState
import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.services.jieli.gateResult
import com.zalvoza.translator.services.jieli.logValue
import com.zalvoza.translator.services.jieli.reasonCode
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * With 500 ms and 50 ms, waitForAudioRouteSettle polls at most 10 times after its first check.
 */
internal const val JieliAudioRouteSettleAfterConnectionTimeoutMillis: Long = 500L
internal const val JieliAudioRouteSettleAfterConnectionPollMillis: Long = 50L
/**
 * 2_000_000_000 ns is a two-second success toast.
 */
internal const val JieliConnectionSuccessToastDurationNanoseconds = 2_000_000_000L

/**
 * When audioRouteReadinessPresenter is null, the audio-route step is skipped and passes.
 * shouldSuppressDeviceConnectionDialog is consulted every time the device-connection dialog would
 * appear.
 */
class JieliDeviceReadinessPresenter(
    private val controller: JieliDeviceReadinessControlling,
    private val toastSink: AppToastSink,
    private val scope: CoroutineScope,
    private val audioRouteReadinessPresenter: JieliAudioRouteReadinessPresenting? = null,
    private val audioRouteSettleAfterConnectionTimeoutMillis: Long = JieliAudioRouteSettleAfterConnectionTimeoutMillis,
    private val audioRouteSettleAfterConnectionPollMillis: Long = JieliAudioRouteSettleAfterConnectionPollMillis,
    private val shouldSuppressDeviceConnectionDialog: () -> Boolean = { false },
) : JieliDeviceReadinessPresenting {
    // The current dialog, or null when none is shown. Readiness handling, the disconnect observer
    // and dismissDialog all write it.
    private val _dialogState = MutableStateFlow<JieliDeviceReadinessDialogState?>(null)
    val dialogState: StateFlow<JieliDeviceReadinessDialogState?> = _dialogState.asStateFlow()

    // Non-null only while a readiness run sees an in-progress connection state. It is cleared when
    // the run ends, when RcspReady is observed, or when the device-connection dialog appears.
    private val _connectionLoadingOverlayState =
        MutableStateFlow<JieliConnectionLoadingOverlayState?>(null)
    val connectionLoadingOverlayState: StateFlow<JieliConnectionLoadingOverlayState?> =
        _connectionLoadingOverlayState.asStateFlow()

    // The extra buffer of one lets the observer's tryEmit hand off an event without suspending. If
    // a previous event is still undelivered, tryEmit fails and the new one is dropped.
    private val _deviceDisconnectedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val deviceDisconnectedEvents: SharedFlow<Unit> = _deviceDisconnectedEvents.asSharedFlow()

    // Non-null while observation runs, which keeps startDeviceDisconnectObservation from launching
    // a second collector.
    private var disconnectObservationJob: Job? = null

    // Reads the controller's current connection value only; no check is run.
    override fun isReady(): Boolean = controller.connectionState.value is JieliConnectionState.RcspReady

    // Fire-and-forget wrapper: continuation runs in scope only if canProceed returns true, and is
    // never called otherwise.
    override fun performWhenReady(
        trigger: JieliDeviceReadinessTrigger,
        continuation: () -> Unit,
    ) {
        scope.launch {
            if (canProceed(trigger)) {
                continuation()
            }
        }
    }

    // Returns true only when the connection gate passes and, if the trigger needs it, the audio
    // route is ready. One final log is written whichever way it ends.
    override suspend fun canProceed(trigger: JieliDeviceReadinessTrigger): Boolean {
        val gateStartedAtMillis = System.currentTimeMillis()
        // Captured before the gate runs. If the connection only became ready during this gate, the
        // audio route gets time to settle before it is judged.
        val connectionReadyBeforeGate = isReady()
        val readinessResult =
            runReadinessWithConnectionLoading {
                controller.ensureReady(trigger)
            }
        // handleResult has already set the dialog for the blocking reason, so this path only logs
        // and refuses.
        if (!handleResult(readinessResult)) {
            logBusinessGatePresenterFinal(
                trigger = trigger,
                decision = readinessResult.gateResult,
                reasonCode = if (readinessResult != JieliDeviceReadinessResult.Ready) readinessResult.reasonCode else "business_gate_passed",
                resultCategory = readinessResult.presenterFinalResultCategory(),
                startedAtMillis = gateStartedAtMillis,
                isAudioRouteReady = null,
            )
            return false
        }
        val routeReady = canProceedAudioRouteIfNeeded(trigger, connectionReadyBeforeGate)
        // Logged as null when the trigger needs no route or no route presenter exists, so a
        // skipped check is not reported as ready.
        val audioRouteReady = if (trigger.requiresAudioRoute && audioRouteReadinessPresenter != null) routeReady else null
        logBusinessGatePresenterFinal(
            trigger = trigger,
            decision = if (routeReady) "passed" else "blocked",
            reasonCode = if (routeReady) "business_gate_passed" else audioRouteReasonCode(audioRouteReadinessPresenter?.diagnosticState),
            resultCategory = if (routeReady) "business_gate_passed" else "business_gate_blocked_audio_route",
            startedAtMillis = gateStartedAtMillis,
            isAudioRouteReady = audioRouteReady,
        )
        return routeReady
    }

    // Idempotent while running. shouldShowDialog is asked on every disconnect, and the event is
    // emitted even when the dialog is skipped.
    fun startDeviceDisconnectObservation(shouldShowDialog: () -> Boolean = { true }) {
        if (disconnectObservationJob != null) return

        disconnectObservationJob =
            scope.launch {
                // Seeded from the current value. Collecting a StateFlow delivers that same value
                // first, so the first emission cannot be a transition.
                var previousReady = controller.connectionState.value is JieliConnectionState.RcspReady
                controller.connectionState.collect { state ->
                    val isReady = state is JieliConnectionState.RcspReady
                    if (isReady) {
                        _dialogState.value = null
                        _connectionLoadingOverlayState.value = null
                    }

                    // Only an observed step from RcspReady straight to Disconnected or Failed
                    // counts. If an intermediate state such as Connecting is observed,
                    // previousReady resets and the later disconnect is not reported.
                    if (previousReady && state.isDeviceDisconnected) {
                        _deviceDisconnectedEvents.tryEmit(Unit)
                        if (shouldShowDialog()) {
                            showDeviceDisconnectedDialog()
                        }
                    }
                    previousReady = isReady
                }
            }
    }

    // Clearing the field lets startDeviceDisconnectObservation start a new collector later.
    fun stopDeviceDisconnectObservation() {
        disconnectObservationJob?.cancel()
        disconnectObservationJob = null
    }

    fun dismissDialog() {
        _dialogState.value = null
    }

    // Like canProceed without the audio-route step or final log: it only updates the dialog,
    // clearing it on Ready.
    fun refreshReadinessDialog(trigger: JieliDeviceReadinessTrigger) {
        scope.launch {
            val readinessResult =
                runReadinessWithConnectionLoading {
                    controller.ensureReady(trigger)
                }
            handleDialogRefreshResult(readinessResult)
        }
    }

    fun showDeviceDisconnectedDialog() {
        presentDeviceConnectionDialog(replaceToast = true)
    }

    // Clears any loading overlay first, so the dialog is not shown under it; when replacing, any
    // toast is dismissed as well.
    private fun presentDeviceConnectionDialog(replaceToast: Boolean = false) {
        if (shouldSuppressDeviceConnectionDialog()) return
        _connectionLoadingOverlayState.value = null
        if (replaceToast) {
            toastSink.dismiss()
        }
        _dialogState.value = makeDeviceConnectionDialog()
    }

    // Runs only from Disconnected or Failed, so a connection already in progress or ready is left
    // alone. No overlay is shown; a Ready result clears the dialog, and any other result leaves it
    // as it was.
    fun recoverAfterSystemBluetoothConnected() {
        if (!controller.connectionState.value.canStartPassiveRecovery) {
            return
        }

        scope.launch {
            val result = controller.recoverAfterSystemBluetoothConnected()
            if (result == JieliDeviceReadinessResult.Ready) {
                _dialogState.value = null
            }
        }
    }

    fun confirmDialog(actions: JieliDeviceReadinessPresenterActions) {
        // The action is read from the dialog at call time; with no dialog this does nothing. The
        // dialog itself stays until the retry replaces or clears it.
        val action = _dialogState.value?.confirmAction ?: return
        scope.launch {
            when (action) {
                JieliDeviceReadinessDialogAction.RequestBluetoothPermission -> {
                    actions.requestBluetoothPermission()
                }

                JieliDeviceReadinessDialogAction.RequestLocationPermission -> {
                    actions.requestLocationPermission()
                }

                JieliDeviceReadinessDialogAction.OpenLocationSettings -> {
                    actions.openLocationSettings()
                }

                JieliDeviceReadinessDialogAction.OpenBluetoothSettings -> {
                    actions.openBluetoothSettings()
                }
            }
            // The permission requests suspend, so the retry starts only after they return. It
            // launches a separate coroutine rather than running inline.
            refreshReadinessDialog(JieliDeviceReadinessTrigger.UserRetry)
        }
    }

    // The finally block cancels the observer and clears the overlay even when the operation throws
    // or is cancelled. finishConnectionLoading runs only when a result was obtained.
    private suspend fun runReadinessWithConnectionLoading(
        operation: suspend () -> JieliDeviceReadinessResult,
    ): JieliDeviceReadinessResult {
        val runState = ConnectionLoadingRunState()
        // The observer starts before the operation, so a connection that enters Scanning or
        // Connecting during the check shows the overlay.
        val loadingObserverJob = observeConnectionLoading(runState)
        return try {
            val result = operation()
            finishConnectionLoading(result, runState)
            result
        } finally {
            loadingObserverJob.cancel()
            clearConnectionLoadingOverlay()
        }
    }

    // Shows the overlay while the state is Scanning, Connecting or Connected, and hides it
    // otherwise. runState makes each transition write the flow once instead of on every emission.
    private fun observeConnectionLoading(runState: ConnectionLoadingRunState): Job =
        scope.launch {
            controller.connectionState.collect { state ->
                val waitingForReadiness = state.isWaitingForReadiness
                // Entering a waiting state replaces any open dialog with the overlay and marks
                // didShowLoading for the success toast.
                if (waitingForReadiness && !runState.isShowingLoading) {
                    _dialogState.value = null
                    _connectionLoadingOverlayState.value = JieliConnectionLoadingOverlayState(message = "正在连接设备")
                    runState.isShowingLoading = true
                    runState.didShowLoading = true
                } else if (!waitingForReadiness && runState.isShowingLoading) {
                    _connectionLoadingOverlayState.value = null
                    runState.isShowingLoading = false
                }
            }
        }

    // A Ready result shows the success toast only if the overlay appeared during this run. For
    // example, a check that starts already RcspReady returns through the controller's fast path,
    // never shows the overlay, and only dismisses the toast.
    private fun finishConnectionLoading(
        result: JieliDeviceReadinessResult,
        runState: ConnectionLoadingRunState,
    ) {
        clearConnectionLoadingOverlay()
        if (!runState.didShowLoading) {
            toastSink.dismiss()
            return
        }
        if (result == JieliDeviceReadinessResult.Ready) {
            toastSink.showSuccess("连接成功", JieliConnectionSuccessToastDurationNanoseconds)
        } else {
            toastSink.dismiss()
        }
    }

    private fun clearConnectionLoadingOverlay() {
        _connectionLoadingOverlayState.value = null
    }

    // Returns true only for Ready, after clearing the dialog. Every other result sets the matching
    // dialog and returns false.
    private fun handleResult(result: JieliDeviceReadinessResult): Boolean {
        when (result) {
            JieliDeviceReadinessResult.Ready -> {
                _dialogState.value = null
                return true
            }

            JieliDeviceReadinessResult.NeedBluetoothPermission -> {
                _dialogState.value =
                    JieliDeviceReadinessDialogState(
                        title = "需要蓝牙权限",
                        message = "请允许使用蓝牙，以便连接翻译设备。",
                        confirmTitle = "去授权",
                        confirmAction = JieliDeviceReadinessDialogAction.RequestBluetoothPermission,
                    )
            }

            JieliDeviceReadinessResult.NeedLocationPermission -> {
                _dialogState.value =
                    JieliDeviceReadinessDialogState(
                        title = "需要位置权限",
                        message = "请允许使用位置信息，以便搜索并连接翻译设备。",
                        confirmTitle = "去授权",
                        confirmAction = JieliDeviceReadinessDialogAction.RequestLocationPermission,
                    )
            }

            JieliDeviceReadinessResult.NeedLocationService -> {
                _dialogState.value =
                    JieliDeviceReadinessDialogState(
                        title = "需要开启定位服务",
                        message = "请开启系统定位服务，以便搜索并连接翻译设备。",
                        confirmTitle = "去开启",
                        confirmAction = JieliDeviceReadinessDialogAction.OpenLocationSettings,
                    )
            }

            // Both connection failures use the generic device-connection dialog, which may be
            // suppressed; the Failed message is not shown.
            JieliDeviceReadinessResult.NeedDeviceConnection,
            is JieliDeviceReadinessResult.Failed,
            -> {
                presentDeviceConnectionDialog()
            }
        }
        return false
    }

    // Ready clears the dialog; any other result gets the same dialog as in canProceed.
    private fun handleDialogRefreshResult(result: JieliDeviceReadinessResult) {
        when (result) {
            JieliDeviceReadinessResult.Ready -> {
                _dialogState.value = null
            }

            else -> {
                handleResult(result)
            }
        }
    }

    // Returns true without a check when the trigger needs no route or no route presenter exists;
    // each skip is logged with its own reason.
    private suspend fun canProceedAudioRouteIfNeeded(
        trigger: JieliDeviceReadinessTrigger,
        connectionReadyBeforeGate: Boolean,
    ): Boolean {
        if (!trigger.requiresAudioRoute) {
            logAudioRouteGate(
                trigger = trigger,
                event = "audio_route_not_required",
                decision = "skipped",
                reasonCode = "business_gate_not_required",
                resultCategory = "business_gate_not_required",
                skippedStage = "audio_route",
            )
            return true
        }
        val routePresenter = audioRouteReadinessPresenter
        if (routePresenter == null) {
            logAudioRouteGate(
                trigger = trigger,
                event = "audio_route_check_unavailable",
                decision = "skipped",
                reasonCode = "audio_route_check_unavailable",
                resultCategory = "audio_route_check_unavailable",
                skippedStage = "audio_route",
            )
            return true
        }
        // Settling is awaited only when the connection became ready during this gate; a connection
        // that was already ready is judged at once.
        if (!connectionReadyBeforeGate) {
            waitForAudioRouteSettle(routePresenter)
        }

        // The final decision always comes from canProceed, whatever the settle loop saw. Its
        // diagnostic state supplies the reason code when it is blocked.
        val canProceedAudioRoute = routePresenter.canProceed()
        val diagnosticState = routePresenter.diagnosticState
        logAudioRouteGate(
            trigger = trigger,
            event = if (canProceedAudioRoute) "audio_route_ready" else "audio_route_blocked",
            decision = if (canProceedAudioRoute) "passed" else "blocked",
            reasonCode = if (canProceedAudioRoute) "business_gate_passed" else audioRouteReasonCode(diagnosticState),
            resultCategory = if (canProceedAudioRoute) "business_gate_passed" else "business_gate_blocked_audio_route",
            blockedStage = if (canProceedAudioRoute) null else "audio_route",
            extra = audioRouteDiagnosticFields(diagnosticState),
        )
        return canProceedAudioRoute
    }

    // Polls until the audio route can proceed silently or the settle timeout elapses.
    private suspend fun waitForAudioRouteSettle(routePresenter: JieliAudioRouteReadinessPresenting) {
        if (routePresenter.canProceedSilently()) {
            return
        }

        // Counts poll intervals rather than wall time. With 500 and 50, it delays at most 10 times
        // and then returns even if the route never settled.
        var waitedMillis = 0L
        while (waitedMillis < audioRouteSettleAfterConnectionTimeoutMillis) {
            delay(audioRouteSettleAfterConnectionPollMillis)
            waitedMillis += audioRouteSettleAfterConnectionPollMillis
            if (routePresenter.canProceedSilently()) {
                return
            }
        }
    }

    // The states in which the loading overlay is shown; Disconnected, Failed and RcspReady end the
    // wait.
    private val JieliConnectionState.isWaitingForReadiness: Boolean
        get() =
            when (this) {
                JieliConnectionState.Scanning,
                is JieliConnectionState.Connecting,
                is JieliConnectionState.Connected,
                -> true

                JieliConnectionState.Disconnected,
                is JieliConnectionState.Failed,
                is JieliConnectionState.RcspReady,
                -> false
            }

    // Passive recovery is allowed only from Disconnected or Failed, so it never interrupts an
    // attempt in progress or an existing connection.
    private val JieliConnectionState.canStartPassiveRecovery: Boolean
        get() =
            when (this) {
                JieliConnectionState.Disconnected,
                is JieliConnectionState.Failed,
                -> true

                JieliConnectionState.Scanning,
                is JieliConnectionState.Connecting,
                is JieliConnectionState.Connected,
                is JieliConnectionState.RcspReady,
                -> false
            }

    // The states that count as a disconnect when they follow RcspReady.
    private val JieliConnectionState.isDeviceDisconnected: Boolean
        get() =
            when (this) {
                JieliConnectionState.Disconnected,
                is JieliConnectionState.Failed,
                -> true

                JieliConnectionState.Scanning,
                is JieliConnectionState.Connecting,
                is JieliConnectionState.Connected,
                is JieliConnectionState.RcspReady,
                -> false
            }

    // The dialog for NeedDeviceConnection, Failed and observed disconnects; its confirm action
    // opens Bluetooth settings.
    private fun makeDeviceConnectionDialog(): JieliDeviceReadinessDialogState =
        JieliDeviceReadinessDialogState(
            title = "未连接翻译设备",
            message = "请先打开蓝牙并连接翻译设备后再继续使用。",
            confirmTitle = "去连接",
            confirmAction = JieliDeviceReadinessDialogAction.OpenBluetoothSettings,
        )

    // isShowingLoading tracks whether the overlay is shown right now. didShowLoading stays true
    // once set, so finishConnectionLoading knows whether the overlay appeared at all.
    private data class ConnectionLoadingRunState(
        var isShowingLoading: Boolean = false,
        var didShowLoading: Boolean = false,
    )

    // Only RecordAction, PlaybackAction and ScenarioPracticeEntry require the audio route; every
    // other trigger passes that step.
    private val JieliDeviceReadinessTrigger.requiresAudioRoute: Boolean
        get() =
            when (this) {
                JieliDeviceReadinessTrigger.RecordAction,
                JieliDeviceReadinessTrigger.PlaybackAction,
                JieliDeviceReadinessTrigger.ScenarioPracticeEntry,
                -> true

                JieliDeviceReadinessTrigger.AppLaunch,
                JieliDeviceReadinessTrigger.ForegroundRefresh,
                JieliDeviceReadinessTrigger.BluetoothAclConnected,
                JieliDeviceReadinessTrigger.OnboardingRefresh,
                JieliDeviceReadinessTrigger.UserRetry,
                -> false
            }

    // The event argument is logged as the decision field and decision as the result field. A
    // result of "blocked" logs as Warning, anything else as Info, with a 1_000 ms throttle per
    // trigger and reason code.
    private fun logAudioRouteGate(
        trigger: JieliDeviceReadinessTrigger,
        event: String,
        decision: String,
        reasonCode: String,
        resultCategory: String,
        blockedStage: String? = null,
        skippedStage: String? = null,
        extra: List<AppLogField> = emptyList(),
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                AppLogDomain.Jieli,
                if (decision == "blocked") AppLogLevel.Warning else AppLogLevel.Info,
                "业务音频路由门禁结果",
                "杰理业务音频路由门禁检查完成",
                JieliGateDiagnostics.fields(
                    gate = "业务门禁",
                    stage = "audio_route",
                    decision = event,
                    result = decision,
                    reasonCode = reasonCode,
                    resultCategory = resultCategory,
                    blockedStage = blockedStage,
                    skippedStage = skippedStage,
                    trigger = trigger,
                    connectionState = controller.connectionState.value,
                    isReady = isReady(),
                    isAudioRouteReady = decision == "passed",
                    needsAudioRoute = trigger.requiresAudioRoute,
                    extra = extra,
                ),
                AppLogThrottle.PerKey(
                    key = "jieli.business_gate.audio_route.${trigger.logValue}.$reasonCode",
                    intervalMillis = 1_000L,
                ),
            ),
        )
    }

    // Writes the presenter's final log line, separate from the controller's own final log for the
    // same check. Only "passed" logs at Info level.
    private fun logBusinessGatePresenterFinal(
        trigger: JieliDeviceReadinessTrigger,
        decision: String,
        reasonCode: String,
        resultCategory: String,
        startedAtMillis: Long,
        isAudioRouteReady: Boolean?,
    ) {
        val durationMillis = (System.currentTimeMillis() - startedAtMillis).coerceAtLeast(0L)
        AppLogger.shared.log(
            AppLogEvent(
                AppLogDomain.Jieli,
                if (decision == "passed") AppLogLevel.Info else AppLogLevel.Warning,
                "业务入口门禁最终结果",
                "杰理业务入口门禁检查完成",
                JieliGateDiagnostics.fields(
                    gate = "业务门禁",
                    stage = "final",
                    result = decision,
                    reasonCode = reasonCode,
                    resultCategory = resultCategory,
                    trigger = trigger,
                    connectionState = controller.connectionState.value,
                    elapsedMillis = durationMillis,
                    isReady = isReady(),
                    isAudioRouteReady = isAudioRouteReady,
                    needsAudioRoute = trigger.requiresAudioRoute,
                ),
                AppLogThrottle.PerKey(
                    key = "jieli.business_gate.presenter_final.${trigger.logValue}.$reasonCode",
                    intervalMillis = 1_000L,
                ),
            ),
        )
    }

    private fun JieliDeviceReadinessResult.presenterFinalReasonCode(): String = presenterFinalResultCategory()

    // The same mapping as finalResultCategory in the controller, applied to connection-gate
    // failures.
    private fun JieliDeviceReadinessResult.presenterFinalResultCategory(): String =
        when (this) {
            JieliDeviceReadinessResult.Ready -> "business_gate_passed"
            JieliDeviceReadinessResult.NeedBluetoothPermission,
            JieliDeviceReadinessResult.NeedLocationPermission,
            JieliDeviceReadinessResult.NeedLocationService,
            -> "business_gate_blocked_preflight"
            JieliDeviceReadinessResult.NeedDeviceConnection,
            is JieliDeviceReadinessResult.Failed,
            -> "business_gate_blocked_connection"
        }

    // Any state that is not NotReady, including null, maps to audio_route_check_unavailable.
    private fun audioRouteReasonCode(state: JieliAudioRouteReadinessState?): String =
        when ((state as? JieliAudioRouteReadinessState.NotReady)?.reason) {
            null -> "audio_route_check_unavailable"
            JieliAudioRouteNotReadyReason.NoRcspReadyDevice -> "no_rcsp_ready_device"
            JieliAudioRouteNotReadyReason.NoActiveRoute -> "no_active_route"
            JieliAudioRouteNotReadyReason.RouteMismatch -> "route_mismatch"
        }

    // A null state logs both address flags as false.
    private fun audioRouteDiagnosticFields(state: JieliAudioRouteReadinessState?): List<AppLogField> =
        listOf(
            AppLogField.string("audio_route_reason", audioRouteReasonCode(state)),
            AppLogField.bool("has_rcsp_ready_device", state?.rcspDeviceAddress != null),
            AppLogField.bool("has_active_route", state?.routeDeviceAddress != null),
        )
}
