/*
 * Gates a Bluetooth scan behind a preflight check and logs each gate decision. scanIfReady calls
 * the injected preflight function and logs its result. Only when the result is Ready does it ask
 * the scanner to start, and a false return from startScan becomes ScanStartFailed. Both log
 * helpers build their fields through JieliGateDiagnostics from the status alone, with a throttle
 * key that includes the reason code and a 1,000 ms window. Nothing is stored between calls except
 * the injected dependencies.
 */
package com.zalvoza.translator.services.jieli.connection

import com.zalvoza.translator.services.jieli.JieliGateDiagnostics
import com.zalvoza.translator.services.jieli.logValue
import com.zalvoza.translator.services.jieli.reasonCode
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger

class JieliScanCoordinator(
    private val preflight: () -> JieliScanPreflightStatus,
    private val scanner: JieliScanning,
) {
    /**
     * Callers get one status covering both stages. A non-Ready preflight result is returned
     * unchanged, a refused scan gives ScanStartFailed, and a started scan gives Ready. For
     * example, BluetoothDisabled is logged at Warning level, the scanner is never called, and
     * BluetoothDisabled is returned.
     */
    fun scanIfReady(timeoutMillis: Int = JieliBluetoothConnectionService.DEFAULT_SCAN_TIMEOUT_MILLIS): JieliScanPreflightStatus {
        val status = preflight()
        // Logging happens before the Ready check, so blocked attempts are recorded as well as
        // passing ones.
        logPreflight(status, timeoutMillis)
        if (status != JieliScanPreflightStatus.Ready) return status
        // The scanner is reached only after preflight passed, so a failure here is a start failure
        // rather than a permission or service problem.
        if (!scanner.startScan(timeoutMillis)) {
            logScanStart(JieliScanPreflightStatus.ScanStartFailed, timeoutMillis)
            return JieliScanPreflightStatus.ScanStartFailed
        }
        logScanStart(JieliScanPreflightStatus.Ready, timeoutMillis)
        return status
    }

    /**
     * Every non-Ready status is logged at Warning level with blocked values and blockedStage
     * "preflight". Because the throttle key contains the reason code, different reasons are
     * throttled separately.
     */
    private fun logPreflight(status: JieliScanPreflightStatus, timeoutMillis: Int) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = if (status == JieliScanPreflightStatus.Ready) AppLogLevel.Info else AppLogLevel.Warning,
                name = "扫描预检结果",
                message = "杰理扫描预检完成",
                fields = JieliGateDiagnostics.fields(
                    gate = "扫描门禁",
                    stage = "preflight",
                    decision = if (status == JieliScanPreflightStatus.Ready) "preflight_ready" else "preflight_blocked",
                    result = if (status == JieliScanPreflightStatus.Ready) "passed" else "blocked",
                    reasonCode = status.reasonCode,
                    resultCategory = if (status == JieliScanPreflightStatus.Ready) "business_gate_passed" else "business_gate_blocked_preflight",
                    blockedStage = if (status == JieliScanPreflightStatus.Ready) null else "preflight",
                    scanTimeoutMillis = timeoutMillis,
                    extra = preflightDiagnosticFields(status),
                ),
                throttle = AppLogThrottle.PerKey("jieli.scan.preflight.${status.reasonCode}", 1_000L),
            )
        )
    }

    /**
     * This is called only with Ready or ScanStartFailed, so the failure branch always reports
     * blockedStage "scan".
     */
    private fun logScanStart(status: JieliScanPreflightStatus, timeoutMillis: Int) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = if (status == JieliScanPreflightStatus.Ready) AppLogLevel.Info else AppLogLevel.Warning,
                name = "扫描启动结果",
                message = "杰理扫描启动完成",
                fields = JieliGateDiagnostics.fields(
                    gate = "扫描门禁",
                    stage = "scan",
                    decision = if (status == JieliScanPreflightStatus.Ready) "scan_start_succeeded" else "scan_start_failed",
                    result = if (status == JieliScanPreflightStatus.Ready) "passed" else "failed",
                    reasonCode = status.reasonCode,
                    resultCategory = if (status == JieliScanPreflightStatus.Ready) "connection_event_handled" else "scan_start_failed",
                    blockedStage = if (status == JieliScanPreflightStatus.Ready) null else "scan",
                    scanTimeoutMillis = timeoutMillis,
                    extra = preflightDiagnosticFields(status),
                ),
                throttle = AppLogThrottle.PerKey("jieli.scan.start.${status.reasonCode}", 1_000L),
            )
        )
    }

    /**
     * Each flag is false only when the status names that exact failure, and true otherwise, even
     * for conditions the preflight never checked. For example, MissingBluetoothPermission yields
     * has_bluetooth_permission false and the other four flags true.
     */
    private fun preflightDiagnosticFields(status: JieliScanPreflightStatus): List<AppLogField> = listOf(
        AppLogField.string("preflight_status", status.logValue),
        AppLogField.bool("has_bluetooth_permission", status != JieliScanPreflightStatus.MissingBluetoothPermission),
        AppLogField.bool("has_location_permission", status != JieliScanPreflightStatus.MissingLocationPermission),
        AppLogField.bool("is_bluetooth_enabled", status != JieliScanPreflightStatus.BluetoothDisabled),
        AppLogField.bool("is_location_service_enabled", status != JieliScanPreflightStatus.LocationServiceDisabled),
        AppLogField.bool("can_start_scan", status != JieliScanPreflightStatus.ScanStartFailed),
    )
}
