package com.zalvoza.translator.services.jieli

import com.zalvoza.translator.services.jieli.connection.JieliConnectionFailureReason
import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessResult
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger

/**
 * As an expression this when must cover every trigger, so a new trigger will not compile until it
 * gets a string here.
 */
val JieliDeviceReadinessTrigger.logValue: String
    get() = when (this) {
        JieliDeviceReadinessTrigger.AppLaunch -> "appLaunch"
        JieliDeviceReadinessTrigger.ForegroundRefresh -> "foregroundRefresh"
        JieliDeviceReadinessTrigger.BluetoothAclConnected -> "bluetoothAclConnected"
        JieliDeviceReadinessTrigger.OnboardingRefresh -> "onboardingRefresh"
        JieliDeviceReadinessTrigger.UserRetry -> "userRetry"
        JieliDeviceReadinessTrigger.RecordAction -> "recordAction"
        JieliDeviceReadinessTrigger.PlaybackAction -> "playbackAction"
        JieliDeviceReadinessTrigger.ScenarioPracticeEntry -> "scenarioPracticeEntry"
    }

/**
 * States carrying data are matched by type, so every instance logs the same string whatever it
 * holds.
 */
val JieliConnectionState.logValue: String
    get() = when (this) {
        JieliConnectionState.Disconnected -> "disconnected"
        JieliConnectionState.Scanning -> "scanning"
        is JieliConnectionState.Connecting -> "connecting"
        is JieliConnectionState.Connected -> "connected"
        is JieliConnectionState.RcspReady -> "rcsp_ready"
        is JieliConnectionState.Failed -> "failed"
    }

val JieliScanPreflightStatus.reasonCode: String
    get() = when (this) {
        JieliScanPreflightStatus.Ready -> "business_gate_passed"
        JieliScanPreflightStatus.MissingBluetoothPermission -> "bluetooth_permission_missing"
        JieliScanPreflightStatus.MissingLocationPermission -> "location_permission_missing"
        JieliScanPreflightStatus.BluetoothDisabled -> "bluetooth_disabled"
        JieliScanPreflightStatus.LocationServiceDisabled -> "location_service_disabled"
        JieliScanPreflightStatus.ScanStartFailed -> "scan_start_failed"
    }

/**
 * Differs from reasonCode only in the two permission strings, which reverse their word order.
 */
val JieliScanPreflightStatus.logValue: String
    get() = when (this) {
        JieliScanPreflightStatus.Ready -> "ready"
        JieliScanPreflightStatus.MissingBluetoothPermission -> "missing_bluetooth_permission"
        JieliScanPreflightStatus.MissingLocationPermission -> "missing_location_permission"
        JieliScanPreflightStatus.BluetoothDisabled -> "bluetooth_disabled"
        JieliScanPreflightStatus.LocationServiceDisabled -> "location_service_disabled"
        JieliScanPreflightStatus.ScanStartFailed -> "scan_start_failed"
    }

/**
 * Only Ready passes; every other result, Failed included, becomes "blocked".
 */
val JieliDeviceReadinessResult.gateResult: String
    get() = when (this) {
        JieliDeviceReadinessResult.Ready -> "passed"
        JieliDeviceReadinessResult.NeedBluetoothPermission,
        JieliDeviceReadinessResult.NeedLocationPermission,
        JieliDeviceReadinessResult.NeedLocationService,
        JieliDeviceReadinessResult.NeedDeviceConnection,
        is JieliDeviceReadinessResult.Failed -> "blocked"
    }

/**
 * Codes match JieliScanPreflightStatus.reasonCode for the same condition, so both gates can be
 * grouped on one field; "bluetooth_disabled" has no counterpart here.
 */
val JieliDeviceReadinessResult.reasonCode: String
    get() = when (this) {
        JieliDeviceReadinessResult.Ready -> "business_gate_passed"
        JieliDeviceReadinessResult.NeedBluetoothPermission -> "bluetooth_permission_missing"
        JieliDeviceReadinessResult.NeedLocationPermission -> "location_permission_missing"
        JieliDeviceReadinessResult.NeedLocationService -> "location_service_disabled"
        // A missing connection and any Failed result report the same code; nothing carried by
        // Failed is included.
        JieliDeviceReadinessResult.NeedDeviceConnection,
        is JieliDeviceReadinessResult.Failed -> "business_gate_blocked_connection"
    }

val JieliConnectionFailureReason.reasonCode: String
    get() = when (this) {
        JieliConnectionFailureReason.DeviceNotFound -> "device_not_found"
        JieliConnectionFailureReason.ScanStartFailed -> "scan_start_failed"
        JieliConnectionFailureReason.ConnectionFailed -> "connection_failed"
        JieliConnectionFailureReason.RcspInitFailed -> "rcsp_init_failed"
        // SdkError shares "connection_failed" with ConnectionFailed, so this reason code alone
        // cannot tell the two apart.
        JieliConnectionFailureReason.SdkError -> "connection_failed"
    }
