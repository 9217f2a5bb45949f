/*
 * Decides whether the Jieli device is ready for a business action and, if it is not, which step
 * blocks it. If the connection is already RcspReady, ensureReady returns Ready at once. Otherwise
 * it joins or starts a single shared check held in activeEnsure. That check runs preflight, then a
 * scan when the connection is Disconnected or Failed, then a coroutine in scope that waits for a
 * terminal connection state. It completes a CompletableDeferred with the result plus its log
 * context. Every stage is logged through AppLogger under a per-key throttle, and the presentation
 * coordinator's flows are re-exposed for the UI.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.jieli.JieliGateDiagnostics
import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus
import com.zalvoza.translator.services.jieli.gateResult
import com.zalvoza.translator.services.jieli.logValue
import com.zalvoza.translator.services.jieli.reasonCode
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Maps a readiness result to the category string used in gate logs. Ready passes, the two
 * permission results and NeedLocationService are preflight blocks, and NeedDeviceConnection or
 * Failed are connection blocks. The when has no else branch, so a new result type must be placed
 * here explicitly.
 */
internal fun finalResultCategory(result: JieliDeviceReadinessResult): String {
    return when (result) {
        JieliDeviceReadinessResult.Ready -> "business_gate_passed"
        JieliDeviceReadinessResult.NeedBluetoothPermission,
        JieliDeviceReadinessResult.NeedLocationPermission,
        JieliDeviceReadinessResult.NeedLocationService -> "business_gate_blocked_preflight"
        JieliDeviceReadinessResult.NeedDeviceConnection,
        is JieliDeviceReadinessResult.Failed -> "business_gate_blocked_connection"
    }
}

/**
 * preflightStatusProvider is read right after the presentation coordinator refreshes. scanIfReady
 * starts a scan with the given timeout and reports a preflight status. With the default
 * recoverExistingConnection, a disabled location service always blocks the gate.
 */
class JieliDeviceReadinessController(
    private val preflightStatusProvider: () -> JieliScanPreflightStatus,
    private val connectionStates: StateFlow<JieliConnectionState>,
    private val scanIfReady: (timeoutMillis: Int) -> JieliScanPreflightStatus,
    private val recoverExistingConnection: () -> Boolean = { false },
    private val deviceCoordinator: JieliDeviceCoordinator,
    private val presentationCoordinator: JieliDevicePresentationCoordinator,
    private val scope: CoroutineScope,
    private val readinessTimeoutMillis: Long = DEFAULT_READINESS_TIMEOUT_MILLIS,
    private val scanTimeoutMillis: Int = DEFAULT_SCAN_TIMEOUT_MILLIS
) : JieliDeviceReadinessControlling {
    companion object {
        /**
         * Upper bound on waitForReadiness waiting for RcspReady, Failed or Disconnected after the
         * scan step: 30 seconds by default.
         */
        const val DEFAULT_READINESS_TIMEOUT_MILLIS = 30_000L
        /**
         * App launch gets a 10 s scan window, while every other trigger uses scanTimeoutMillis (3
         * s by default); see scanTimeoutMillisFor.
         */
        const val APP_LAUNCH_SCAN_TIMEOUT_MILLIS = 10_000
        const val DEFAULT_SCAN_TIMEOUT_MILLIS = 3_000
    }

    // These three flows only re-expose the coordinator and the injected connection flow; the
    // controller keeps no copy of its own.
    val presentationState: StateFlow<JieliDevicePresentationState> = presentationCoordinator.state
    val deviceEvents: SharedFlow<JieliDeviceEvent> = presentationCoordinator.events
    override val connectionState: StateFlow<JieliConnectionState> = connectionStates

    // Rebuilt from the current presentation value on every read, so each read is a snapshot and
    // does not update by itself.
    val onboardingState: JieliDeviceOnboardingState
        get() = makeOnboardingState(presentationState.value)

    // Deferred of the in-flight check. Every caller that arrives before it completes shares it. It
    // is read and written only under activeLock and is reset to null by its own completion
    // handler.
    private var activeEnsure: CompletableDeferred<JieliReadinessGateOutcome>? = null
    private val activeLock = Any()

    // Logs the start, takes the fast path if already RcspReady, and otherwise awaits the shared
    // deferred and logs its outcome. startedAt is per caller, so each caller's final log measures
    // its own wait, even when it joined a check someone else started.
    override suspend fun ensureReady(trigger: JieliDeviceReadinessTrigger): JieliDeviceReadinessResult {
        val startedAt = System.currentTimeMillis()
        val effectiveScanTimeoutMillis = scanTimeoutMillisFor(trigger)
        logBusinessGateStart(trigger, effectiveScanTimeoutMillis)
        // Fast path: a Ready outcome with no blocked context. No deferred is created and no
        // preflight or scan runs.
        readyResultForCurrentState()?.let { result ->
            logBusinessGateFinal(trigger, JieliReadinessGateOutcome(result), startedAt)
            return result
        }
        val result = activeOrCreateEnsure(trigger, effectiveScanTimeoutMillis)
        val outcome = result.await()
        logBusinessGateFinal(trigger, outcome, startedAt)
        return outcome.result
    }

    // Same flow as ensureReady, but with the BluetoothAclConnected trigger and always
    // DEFAULT_SCAN_TIMEOUT_MILLIS. The injected scanTimeoutMillis and the interface's default body
    // are not used here.
    override suspend fun recoverAfterSystemBluetoothConnected(): JieliDeviceReadinessResult {
        val trigger = JieliDeviceReadinessTrigger.BluetoothAclConnected
        val startedAt = System.currentTimeMillis()
        logBusinessGateStart(trigger, DEFAULT_SCAN_TIMEOUT_MILLIS)
        readyResultForCurrentState()?.let { result ->
            logBusinessGateFinal(trigger, JieliReadinessGateOutcome(result), startedAt)
            return result
        }
        val result = activeOrCreateEnsure(trigger, DEFAULT_SCAN_TIMEOUT_MILLIS)
        val outcome = result.await()
        logBusinessGateFinal(trigger, outcome, startedAt)
        return outcome.result
    }

    // Only asks the presentation coordinator to re-read preflight; no readiness check runs.
    fun refreshPresentationState() {
        presentationCoordinator.refreshPreflightStatus()
    }

    // Test hook returning the device coordinator's current device info value.
    internal fun deviceInfoStateForTesting(): JieliDeviceInfoState = deviceCoordinator.deviceInfo.value

    // Concurrent callers share the in-flight readiness check.
    private fun activeOrCreateEnsure(
        trigger: JieliDeviceReadinessTrigger,
        scanTimeoutMillis: Int
    ): CompletableDeferred<JieliReadinessGateOutcome> =
        synchronized(activeLock) {
            // A later caller receives the first caller's deferred, so its own trigger and scan
            // timeout are ignored and the outcome reflects the first trigger.
            activeEnsure?.let { return it }

            val result = CompletableDeferred<JieliReadinessGateOutcome>()
            activeEnsure = result
            // Clears the slot only if it still holds this deferred. The identity check stops a
            // late handler from dropping a newer check started after this one finished.
            result.invokeOnCompletion {
                synchronized(activeLock) {
                    if (activeEnsure === result) {
                        activeEnsure = null
                    }
                }
            }

            // startEnsure runs synchronously inside the lock. If it completes result before
            // returning, the handler above runs on this thread and re-enters activeLock (JVM
            // monitors are reentrant), so activeEnsure is already null when the completed deferred
            // is returned. An exception from the preflight or scan callbacks becomes Failed, with
            // the throwable's message or its toString, plus a connection-stage context. If the
            // deferred was already completed, complete returns false and the earlier outcome
            // stays.
            runCatching { startEnsure(trigger, result, scanTimeoutMillis) }
                .onFailure { throwable ->
                    result.complete(
                        JieliReadinessGateOutcome(
                            result = JieliDeviceReadinessResult.Failed(
                                throwable.message ?: throwable.toString()
                            ),
                            blockedContext = JieliReadinessBlockedContext(
                                reasonCode = "business_gate_blocked_connection",
                                resultCategory = "business_gate_blocked_connection",
                                blockedStage = "connection"
                            )
                        )
                    )
                }

            // The returned deferred may already be complete (blocked preflight or scan) or may be
            // completed later by the coroutine from waitForReadiness.
            return result
        }

    // Three phases run in order: preflight, a second ready check, then a scan if the connection is
    // idle. Each blocking branch logs one stage and completes result, then returns, so later
    // phases run only after every earlier one has passed.
    private fun startEnsure(
        trigger: JieliDeviceReadinessTrigger,
        result: CompletableDeferred<JieliReadinessGateOutcome>,
        scanTimeoutMillis: Int
    ) {
        val preflightStartedAt = System.currentTimeMillis()
        // Refreshes the presentation coordinator before reading the provider, so the UI state is
        // updated on every check, including one that ends up blocked.
        when (val preflightStatus = refreshAndReadPreflight()) {
            // Missing Bluetooth permission blocks at the preflight stage with
            // NeedBluetoothPermission; the scan and the wait never run.
            JieliScanPreflightStatus.MissingBluetoothPermission -> {
                logBusinessGateStage(
                    trigger = trigger,
                    stage = "preflight",
                    decision = preflightDecision(preflightStatus),
                    result = "blocked",
                    reasonCode = preflightStatus.reasonCode,
                    resultCategory = "business_gate_blocked_preflight",
                    blockedStage = "preflight",
                    startedAt = preflightStartedAt,
                    extra = preflightDiagnosticFields(preflightStatus)
                )
                result.complete(
                    blockedOutcome(
                        result = JieliDeviceReadinessResult.NeedBluetoothPermission,
                        reasonCode = preflightStatus.reasonCode,
                        resultCategory = "business_gate_blocked_preflight",
                        blockedStage = "preflight",
                        extra = preflightDiagnosticFields(preflightStatus)
                    )
                )
                return
            }
            // Missing location permission blocks at preflight with NeedLocationPermission.
            JieliScanPreflightStatus.MissingLocationPermission -> {
                logBusinessGateStage(
                    trigger = trigger,
                    stage = "preflight",
                    decision = preflightDecision(preflightStatus),
                    result = "blocked",
                    reasonCode = preflightStatus.reasonCode,
                    resultCategory = "business_gate_blocked_preflight",
                    blockedStage = "preflight",
                    startedAt = preflightStartedAt,
                    extra = preflightDiagnosticFields(preflightStatus)
                )
                result.complete(
                    blockedOutcome(
                        result = JieliDeviceReadinessResult.NeedLocationPermission,
                        reasonCode = preflightStatus.reasonCode,
                        resultCategory = "business_gate_blocked_preflight",
                        blockedStage = "preflight",
                        extra = preflightDiagnosticFields(preflightStatus)
                    )
                )
                return
            }
            // Bluetooth being off has no dedicated result and maps to NeedDeviceConnection, which
            // the presenter turns into the device-connection dialog.
            JieliScanPreflightStatus.BluetoothDisabled -> {
                logBusinessGateStage(
                    trigger = trigger,
                    stage = "preflight",
                    decision = preflightDecision(preflightStatus),
                    result = "blocked",
                    reasonCode = preflightStatus.reasonCode,
                    resultCategory = "business_gate_blocked_preflight",
                    blockedStage = "preflight",
                    startedAt = preflightStartedAt,
                    extra = preflightDiagnosticFields(preflightStatus)
                )
                result.complete(
                    blockedOutcome(
                        result = JieliDeviceReadinessResult.NeedDeviceConnection,
                        reasonCode = preflightStatus.reasonCode,
                        resultCategory = "business_gate_blocked_preflight",
                        blockedStage = "preflight",
                        extra = preflightDiagnosticFields(preflightStatus)
                    )
                )
                return
            }
            // The only preflight status with a way through. If recoverExistingConnection returns
            // true, the block is logged as a skipped preflight with the extra
            // recovered_existing_connection flag, and the flow continues to the RCSP check as if
            // preflight had passed.
            JieliScanPreflightStatus.LocationServiceDisabled -> {
                if (!recoverExistingConnection()) {
                    logBusinessGateStage(
                        trigger = trigger,
                        stage = "preflight",
                        decision = preflightDecision(preflightStatus),
                        result = "blocked",
                        reasonCode = preflightStatus.reasonCode,
                        resultCategory = "business_gate_blocked_preflight",
                        blockedStage = "preflight",
                        startedAt = preflightStartedAt,
                        extra = preflightDiagnosticFields(preflightStatus)
                    )
                    result.complete(
                        blockedOutcome(
                            result = JieliDeviceReadinessResult.NeedLocationService,
                            reasonCode = preflightStatus.reasonCode,
                            resultCategory = "business_gate_blocked_preflight",
                            blockedStage = "preflight",
                            extra = preflightDiagnosticFields(preflightStatus)
                        )
                    )
                    return
                }
                logBusinessGateStage(
                    trigger = trigger,
                    stage = "preflight",
                    decision = "recover_existing_connection",
                    result = "skipped",
                    reasonCode = "preflight_recovered_existing_connection",
                    resultCategory = "business_gate_passed",
                    skippedStage = "preflight",
                    startedAt = preflightStartedAt,
                    extra = preflightDiagnosticFields(preflightStatus) + AppLogField.bool(
                        key = "recovered_existing_connection",
                        value = true
                    )
                )
            }
            // Logged as failed rather than blocked, but it yields the same NeedDeviceConnection as
            // Bluetooth being off.
            JieliScanPreflightStatus.ScanStartFailed -> {
                logBusinessGateStage(
                    trigger = trigger,
                    stage = "preflight",
                    decision = preflightDecision(preflightStatus),
                    result = "failed",
                    reasonCode = preflightStatus.reasonCode,
                    resultCategory = "business_gate_blocked_preflight",
                    blockedStage = "preflight",
                    startedAt = preflightStartedAt,
                    extra = preflightDiagnosticFields(preflightStatus)
                )
                result.complete(
                    blockedOutcome(
                        result = JieliDeviceReadinessResult.NeedDeviceConnection,
                        reasonCode = preflightStatus.reasonCode,
                        resultCategory = "business_gate_blocked_preflight",
                        blockedStage = "preflight",
                        extra = preflightDiagnosticFields(preflightStatus)
                    )
                )
                return
            }
            // Passing preflight only logs; the when ends without completing result, so control
            // falls through to the ready check below.
            JieliScanPreflightStatus.Ready -> {
                logBusinessGateStage(
                    trigger = trigger,
                    stage = "preflight",
                    decision = preflightDecision(preflightStatus),
                    result = "passed",
                    reasonCode = preflightStatus.reasonCode,
                    resultCategory = "business_gate_passed",
                    startedAt = preflightStartedAt,
                    extra = preflightDiagnosticFields(preflightStatus)
                )
            }
        }

        // A second ready check, because the connection may have reached RcspReady since the fast
        // path, for example through recoverExistingConnection. If it has, the gate passes without
        // scanning.
        readyResultForCurrentState()?.let {
            logBusinessGateStage(
                trigger = trigger,
                stage = "rcsp",
                decision = "already_rcsp_ready",
                result = "passed",
                reasonCode = "business_gate_passed",
                resultCategory = "business_gate_passed"
            )
            result.complete(JieliReadinessGateOutcome(it))
            return
        }

        // Scanning, Connecting, Connected and RcspReady skip the scan and go straight to waiting,
        // so an ongoing connection attempt is never restarted. Only Disconnected and Failed start
        // a scan.
        when (connectionStates.value) {
            JieliConnectionState.Scanning,
            is JieliConnectionState.Connecting,
            is JieliConnectionState.Connected,
            is JieliConnectionState.RcspReady -> Unit
            JieliConnectionState.Disconnected,
            is JieliConnectionState.Failed -> {
                val scanStartedAt = System.currentTimeMillis()
                // scanIfReady reports its own status. Anything other than Ready completes result
                // with blockedStage "scan" rather than "preflight". For example, a
                // MissingLocationPermission here gives NeedLocationPermission with the scan stage.
                when (val scanStatus = scanIfReady(scanTimeoutMillis)) {
                    // Ready here only means the scan started; the result still comes from
                    // waitForReadiness.
                    JieliScanPreflightStatus.Ready -> {
                        logBusinessGateStage(
                            trigger = trigger,
                            stage = "scan",
                            decision = "scan_start_succeeded",
                            result = "passed",
                            reasonCode = "connection_event_handled",
                            resultCategory = "connection_event_handled",
                            startedAt = scanStartedAt,
                            extra = preflightDiagnosticFields(scanStatus) + AppLogField.int(
                                key = "scan_timeout_ms",
                                value = scanTimeoutMillis
                            )
                        )
                    }
                    JieliScanPreflightStatus.MissingBluetoothPermission -> {
                        logBusinessGateStage(
                            trigger = trigger,
                            stage = "scan",
                            decision = preflightDecision(scanStatus),
                            result = "blocked",
                            reasonCode = scanStatus.reasonCode,
                            resultCategory = "business_gate_blocked_preflight",
                            blockedStage = "scan",
                            startedAt = scanStartedAt,
                            extra = preflightDiagnosticFields(scanStatus)
                        )
                        result.complete(
                            blockedOutcome(
                                result = JieliDeviceReadinessResult.NeedBluetoothPermission,
                                reasonCode = scanStatus.reasonCode,
                                resultCategory = "business_gate_blocked_preflight",
                                blockedStage = "scan",
                                extra = preflightDiagnosticFields(scanStatus)
                            )
                        )
                    }
                    JieliScanPreflightStatus.MissingLocationPermission -> {
                        logBusinessGateStage(
                            trigger = trigger,
                            stage = "scan",
                            decision = preflightDecision(scanStatus),
                            result = "blocked",
                            reasonCode = scanStatus.reasonCode,
                            resultCategory = "business_gate_blocked_preflight",
                            blockedStage = "scan",
                            startedAt = scanStartedAt,
                            extra = preflightDiagnosticFields(scanStatus)
                        )
                        result.complete(
                            blockedOutcome(
                                result = JieliDeviceReadinessResult.NeedLocationPermission,
                                reasonCode = scanStatus.reasonCode,
                                resultCategory = "business_gate_blocked_preflight",
                                blockedStage = "scan",
                                extra = preflightDiagnosticFields(scanStatus)
                            )
                        )
                    }
                    JieliScanPreflightStatus.LocationServiceDisabled -> {
                        logBusinessGateStage(
                            trigger = trigger,
                            stage = "scan",
                            decision = preflightDecision(scanStatus),
                            result = "blocked",
                            reasonCode = scanStatus.reasonCode,
                            resultCategory = "business_gate_blocked_preflight",
                            blockedStage = "scan",
                            startedAt = scanStartedAt,
                            extra = preflightDiagnosticFields(scanStatus)
                        )
                        result.complete(
                            blockedOutcome(
                                result = JieliDeviceReadinessResult.NeedLocationService,
                                reasonCode = scanStatus.reasonCode,
                                resultCategory = "business_gate_blocked_preflight",
                                blockedStage = "scan",
                                extra = preflightDiagnosticFields(scanStatus)
                            )
                        )
                    }
                    // Both map to NeedDeviceConnection; only the logged result ("failed" versus
                    // "blocked") tells a failed scan start from Bluetooth being off.
                    JieliScanPreflightStatus.BluetoothDisabled,
                    JieliScanPreflightStatus.ScanStartFailed -> {
                        logBusinessGateStage(
                            trigger = trigger,
                            stage = "scan",
                            decision = preflightDecision(scanStatus),
                            result = if (scanStatus == JieliScanPreflightStatus.ScanStartFailed) "failed" else "blocked",
                            reasonCode = scanStatus.reasonCode,
                            resultCategory = "business_gate_blocked_preflight",
                            blockedStage = "scan",
                            startedAt = scanStartedAt,
                            extra = preflightDiagnosticFields(scanStatus)
                        )
                        result.complete(
                            blockedOutcome(
                                result = JieliDeviceReadinessResult.NeedDeviceConnection,
                                reasonCode = scanStatus.reasonCode,
                                resultCategory = "business_gate_blocked_preflight",
                                blockedStage = "scan",
                                extra = preflightDiagnosticFields(scanStatus)
                            )
                        )
                    }
                }
                // Every non-Ready scan status completed result above, so this returns on those and
                // falls through only after a scan started.
                if (result.isCompleted) {
                    return
                }
            }
        }

        // Reached when preflight passed or recovered, and either a scan started or a connection
        // attempt was already under way.
        waitForReadiness(trigger, result)
    }

    // Returns at once. The launched coroutine completes result later, so callers stay suspended in
    // await until a terminal state arrives or readinessTimeoutMillis elapses.
    private fun waitForReadiness(
        trigger: JieliDeviceReadinessTrigger,
        result: CompletableDeferred<JieliReadinessGateOutcome>
    ) {
        scope.launch {
            val startedAt = System.currentTimeMillis()
            // withTimeoutOrNull gives null once the timeout (30_000 ms by default) passes. first
            // also tests the flow's current value, so a state that is already Failed or
            // Disconnected when the wait starts ends it immediately.
            val finalState = withTimeoutOrNull(readinessTimeoutMillis) {
                connectionStates.first {
                    it is JieliConnectionState.RcspReady ||
                        it is JieliConnectionState.Failed ||
                        it == JieliConnectionState.Disconnected
                }
            }
            // Only RcspReady counts as success; a timeout (null) and both failure states become
            // NeedDeviceConnection.
            val connectedDeviceReady = finalState is JieliConnectionState.RcspReady
            val readinessResult = when (finalState) {
                is JieliConnectionState.RcspReady -> {
                    // Device info is refreshed before Ready is reported, matching the fast path in
                    // readyResultForCurrentState.
                    deviceCoordinator.refreshDeviceInfo()
                    JieliDeviceReadinessResult.Ready
                }
                is JieliConnectionState.Failed -> JieliDeviceReadinessResult.NeedDeviceConnection
                JieliConnectionState.Disconnected -> JieliDeviceReadinessResult.NeedDeviceConnection
                null -> JieliDeviceReadinessResult.NeedDeviceConnection
                // Listed only to keep the when exhaustive; first's predicate never returns these
                // states.
                JieliConnectionState.Scanning,
                is JieliConnectionState.Connecting,
                is JieliConnectionState.Connected -> JieliDeviceReadinessResult.NeedDeviceConnection
            }
            // The stage log distinguishes the end: passed for RcspReady, failed for Failed,
            // blocked for Disconnected, timeout otherwise. For Failed, the reason code is the
            // failure reason's own code.
            logBusinessGateStage(
                trigger = trigger,
                stage = "rcsp",
                decision = rcspWaitDecision(finalState),
                result = when {
                    connectedDeviceReady -> "passed"
                    // After the null check, only RcspReady, Failed or Disconnected can reach the
                    // inner when, and RcspReady was taken by the branch above, so its else branch
                    // is a fallback for exhaustiveness.
                    finalState != null && finalState !is JieliConnectionState.Scanning && finalState !is JieliConnectionState.Connecting && finalState !is JieliConnectionState.Connected -> when (finalState) {
                        is JieliConnectionState.Failed -> "failed"
                        JieliConnectionState.Disconnected -> "blocked"
                        else -> "timeout"
                    }
                    else -> "timeout"
                },
                reasonCode = when (finalState) {
                    null -> "rcsp_wait_timeout"
                    JieliConnectionState.Scanning,
                    is JieliConnectionState.Connecting,
                    is JieliConnectionState.Connected -> "rcsp_wait_timeout"
                    is JieliConnectionState.RcspReady -> "business_gate_passed"
                    is JieliConnectionState.Failed -> finalState.reason.reasonCode
                    JieliConnectionState.Disconnected -> "disconnected"
                },
                resultCategory = if (connectedDeviceReady) "business_gate_passed" else "business_gate_blocked_connection",
                blockedStage = "rcsp".takeUnless { connectedDeviceReady },
                startedAt = startedAt,
                extra = rcspWaitDiagnosticFields(finalState)
            )
            // A Ready outcome carries no blocked context. Any other outcome carries the rcsp stage
            // and a reason code: the failure's own code, "disconnected", or "rcsp_wait_timeout"
            // for a timeout.
            result.complete(
                if (readinessResult == JieliDeviceReadinessResult.Ready) {
                    JieliReadinessGateOutcome(readinessResult)
                } else {
                    JieliReadinessGateOutcome(
                        result = readinessResult,
                        blockedContext = JieliReadinessBlockedContext(
                            reasonCode = when (finalState) {
                                is JieliConnectionState.Failed -> finalState.reason.reasonCode
                                JieliConnectionState.Disconnected -> "disconnected"
                                else -> "rcsp_wait_timeout"
                            },
                            resultCategory = "business_gate_blocked_connection",
                            blockedStage = "rcsp",
                            extra = rcspWaitDiagnosticFields(finalState)
                        )
                    )
                }
            )
        }
    }

    // Called once per check, at the start of startEnsure; the refresh runs before the provider is
    // read.
    private fun refreshAndReadPreflight(): JieliScanPreflightStatus {
        presentationCoordinator.refreshPreflightStatus()
        return preflightStatusProvider()
    }

    // Returns Ready only for RcspReady and then also asks the device coordinator to refresh device
    // info, so every ready check triggers a refresh. Null means the caller must keep going.
    private fun readyResultForCurrentState(): JieliDeviceReadinessResult? =
        when (connectionStates.value) {
            is JieliConnectionState.RcspReady -> {
                deviceCoordinator.refreshDeviceInfo()
                JieliDeviceReadinessResult.Ready
            }
            JieliConnectionState.Scanning,
            is JieliConnectionState.Connecting,
            is JieliConnectionState.Connected,
            is JieliConnectionState.Failed,
            JieliConnectionState.Disconnected -> null
        }

    // Only the requirement field drives the two permission cards. Each card is Incomplete only
    // when its permission is the current requirement, so a state requiring Bluetooth permission
    // still marks location as Complete. Availability alone drives the device card: Connected is
    // Complete, Scanning or Connecting is InProgress, and the rest are Incomplete.
    private fun makeOnboardingState(state: JieliDevicePresentationState): JieliDeviceOnboardingState =
        JieliDeviceOnboardingState(
            bluetoothPermission = if (state.requirement == JieliDeviceRequirement.BluetoothPermission) {
                JieliOnboardingCardStatus.Incomplete
            } else {
                JieliOnboardingCardStatus.Complete
            },
            locationPermission = if (state.requirement == JieliDeviceRequirement.LocationPermission) {
                JieliOnboardingCardStatus.Incomplete
            } else {
                JieliOnboardingCardStatus.Complete
            },
            deviceConnection = when (state.availability) {
                JieliDevicePresentationAvailability.Connected -> JieliOnboardingCardStatus.Complete
                JieliDevicePresentationAvailability.Scanning,
                JieliDevicePresentationAvailability.Connecting -> JieliOnboardingCardStatus.InProgress
                JieliDevicePresentationAvailability.NeedsAction,
                JieliDevicePresentationAvailability.Failed,
                JieliDevicePresentationAvailability.Unavailable -> JieliOnboardingCardStatus.Incomplete
            }
        )

    // For example, AppLaunch scans for 10_000 ms, while UserRetry uses the constructor value,
    // 3_000 ms unless overridden.
    private fun scanTimeoutMillisFor(trigger: JieliDeviceReadinessTrigger): Int =
        when (trigger) {
            JieliDeviceReadinessTrigger.AppLaunch -> APP_LAUNCH_SCAN_TIMEOUT_MILLIS
            JieliDeviceReadinessTrigger.ForegroundRefresh,
            JieliDeviceReadinessTrigger.BluetoothAclConnected,
            JieliDeviceReadinessTrigger.OnboardingRefresh,
            JieliDeviceReadinessTrigger.UserRetry,
            JieliDeviceReadinessTrigger.RecordAction,
            JieliDeviceReadinessTrigger.PlaybackAction,
            JieliDeviceReadinessTrigger.ScenarioPracticeEntry -> scanTimeoutMillis
        }

    // Records the state at entry; isReady, needsScan and needsRcsp all derive from whether it is
    // RcspReady. The result is always logged as passed, and the entry is throttled per trigger at
    // 1_000 ms.
    private fun logBusinessGateStart(trigger: JieliDeviceReadinessTrigger, scanTimeoutMillis: Int) {
        val connectionState = connectionStates.value
        val connected = connectionState is JieliConnectionState.RcspReady
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = AppLogLevel.Info,
                name = "业务门禁检查开始",
                message = "杰理业务门禁检查开始",
                fields = JieliGateDiagnostics.fields(
                    gate = "业务门禁",
                    stage = "start",
                    result = "passed",
                    reasonCode = "business_gate_passed",
                    trigger = trigger,
                    connectionState = connectionState,
                    isReady = connected,
                    needsScan = !connected,
                    needsRcsp = !connected,
                    scanTimeoutMillis = scanTimeoutMillis
                ),
                throttle = AppLogThrottle.PerKey("jieli.business_gate.start.${trigger.logValue}", intervalMillis = 1_000)
            )
        )
    }

    // One entry per stage decision. Only a "passed" result logs at Info level; blocked, failed,
    // skipped and timeout log as Warning. elapsed is clamped at zero so a clock step backwards
    // gives no negative duration.
    private fun logBusinessGateStage(
        trigger: JieliDeviceReadinessTrigger,
        stage: String,
        decision: String? = null,
        result: String,
        reasonCode: String,
        resultCategory: String? = null,
        blockedStage: String? = null,
        skippedStage: String? = null,
        startedAt: Long? = null,
        extra: List<AppLogField> = emptyList()
    ) {
        // The throttle key combines trigger, stage and reason code, so the same stage outcome for
        // the same trigger shares one 1_000 ms throttle window, while different reasons get their
        // own.
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = if (result == "passed") AppLogLevel.Info else AppLogLevel.Warning,
                name = "业务门禁阶段结果",
                message = "杰理业务门禁阶段检查结束",
                fields = JieliGateDiagnostics.fields(
                    gate = "业务门禁",
                    stage = stage,
                    decision = decision,
                    result = result,
                    reasonCode = reasonCode,
                    resultCategory = resultCategory,
                    blockedStage = blockedStage,
                    skippedStage = skippedStage,
                    trigger = trigger,
                    connectionState = connectionStates.value,
                    elapsedMillis = startedAt?.let { (System.currentTimeMillis() - it).coerceAtLeast(0L) },
                    isReady = connectionStates.value is JieliConnectionState.RcspReady,
                    extra = extra
                ),
                throttle = AppLogThrottle.PerKey(
                    "jieli.business_gate.stage.${trigger.logValue}.$stage.$reasonCode",
                    intervalMillis = 1_000
                )
            )
        )
    }

    // Reason code, category, blocked stage and extra fields all come from the outcome, so a
    // fast-path Ready and a deferred result are logged the same way. Only Ready is logged at Info
    // level.
    private fun logBusinessGateFinal(
        trigger: JieliDeviceReadinessTrigger,
        outcome: JieliReadinessGateOutcome,
        startedAt: Long
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = if (outcome.result == JieliDeviceReadinessResult.Ready) AppLogLevel.Info else AppLogLevel.Warning,
                name = "业务门禁最终结果",
                message = "杰理业务门禁检查完成",
                fields = JieliGateDiagnostics.fields(
                    gate = "业务门禁",
                    stage = "final",
                    result = outcome.result.gateResult,
                    reasonCode = outcome.reasonCode,
                    resultCategory = outcome.resultCategory,
                    blockedStage = outcome.blockedStage,
                    trigger = trigger,
                    connectionState = connectionStates.value,
                    elapsedMillis = (System.currentTimeMillis() - startedAt).coerceAtLeast(0L),
                    isReady = connectionStates.value is JieliConnectionState.RcspReady,
                    extra = outcome.extra
                ),
                throttle = AppLogThrottle.PerKey("jieli.business_gate.final.${trigger.logValue}.${outcome.reasonCode}", intervalMillis = 1_000)
            )
        )
    }

    // Wraps a non-Ready result with the context that logBusinessGateFinal later reads from the
    // outcome.
    private fun blockedOutcome(
        result: JieliDeviceReadinessResult,
        reasonCode: String,
        resultCategory: String,
        blockedStage: String,
        extra: List<AppLogField> = emptyList()
    ): JieliReadinessGateOutcome =
        JieliReadinessGateOutcome(
            result = result,
            blockedContext = JieliReadinessBlockedContext(
                reasonCode = reasonCode,
                resultCategory = resultCategory,
                blockedStage = blockedStage,
                extra = extra
            )
        )

    // Maps each preflight status to the decision string logged for it. The when has no else
    // branch, so a new status must be added here.
    private fun preflightDecision(status: JieliScanPreflightStatus): String =
        when (status) {
            JieliScanPreflightStatus.Ready -> "preflight_ready"
            JieliScanPreflightStatus.MissingBluetoothPermission -> "missing_bluetooth_permission"
            JieliScanPreflightStatus.MissingLocationPermission -> "missing_location_permission"
            JieliScanPreflightStatus.BluetoothDisabled -> "bluetooth_disabled"
            JieliScanPreflightStatus.LocationServiceDisabled -> "location_service_disabled"
            JieliScanPreflightStatus.ScanStartFailed -> "scan_start_failed"
        }

    // Each flag is false only for its own status. For example, MissingLocationPermission logs
    // has_location_permission false and every other flag true, so Ready logs all five as true.
    private fun preflightDiagnosticFields(status: JieliScanPreflightStatus): List<AppLogField> =
        listOf(
            AppLogField.string("preflight_status", status.logValue),
            AppLogField.bool("has_bluetooth_permission", status != JieliScanPreflightStatus.MissingBluetoothPermission),
            AppLogField.bool("has_location_permission", status != JieliScanPreflightStatus.MissingLocationPermission),
            AppLogField.bool("is_bluetooth_enabled", status != JieliScanPreflightStatus.BluetoothDisabled),
            AppLogField.bool("is_location_service_enabled", status != JieliScanPreflightStatus.LocationServiceDisabled),
            AppLogField.bool("can_start_scan", status != JieliScanPreflightStatus.ScanStartFailed)
        )

    // Mirrors the cases in waitForReadiness; a timeout and the in-progress states all log as
    // rcsp_wait_timeout.
    private fun rcspWaitDecision(state: JieliConnectionState?): String =
        when (state) {
            is JieliConnectionState.RcspReady -> "rcsp_ready"
            is JieliConnectionState.Failed -> "connection_failed"
            JieliConnectionState.Disconnected -> "disconnected"
            JieliConnectionState.Scanning,
            is JieliConnectionState.Connecting,
            is JieliConnectionState.Connected,
            null -> "rcsp_wait_timeout"
        }

    // A null terminal state is logged as "timeout". current_state is read when the log is written
    // and can differ from the terminal state that ended the wait.
    private fun rcspWaitDiagnosticFields(state: JieliConnectionState?): List<AppLogField> =
        listOf(
            AppLogField.string("rcsp_wait_terminal_state", state?.logValue ?: "timeout"),
            AppLogField.string("current_state", connectionStates.value.logValue)
        )
}
