/*
 * Builds the structured log field lists used to report each readiness and command gate decision,
 * and maps the device and connection domain types to the strings written into those logs. fields
 * serves the connection, scan, device and business gates and takes the gate label from the caller.
 * commandFields always tags entries with DEVICE_COMMAND_GATE. Both methods put gate, stage, result
 * and reason_code first, then each optional field that is non-null in a fixed order, then the
 * caller's extra fields. The extension properties at the end turn enum and sealed values into
 * result and reason strings, most of which equal constants declared in the object.
 */
package com.zalvoza.translator.services.jieli

import com.zalvoza.translator.services.jieli.connection.JieliConnectionFailureReason
import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessResult
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.shared.observability.AppLogField

/**
 * Constants are grouped by the log field they usually fill: gate labels, stage, result, and then
 * reason codes grouped by the check that produces them.
 */
object JieliGateDiagnostics {
    /**
     * Gate labels go into the "gate" field verbatim. Only DEVICE_COMMAND_GATE is chosen by the
     * code here, in commandFields; the other labels are passed in by callers of fields.
     */
    const val CONNECTION_GATE = "连接门禁"
    const val SCAN_GATE = "扫描门禁"
    const val DEVICE_GATE = "设备门禁"
    const val DEVICE_COMMAND_GATE = "设备命令"
    const val BUSINESS_GATE = "业务门禁"

    /**
     * Values for the "stage" field. blockedStage and skippedStage also take these values when set.
     */
    const val STAGE_PREFLIGHT = "preflight"
    const val STAGE_SCAN = "scan"
    const val STAGE_CONNECTION = "connection"
    const val STAGE_RCSP = "rcsp"
    const val STAGE_AUDIO_ROUTE = "audio_route"
    const val STAGE_COMMAND_PREPARE = "command_prepare"
    const val STAGE_COMMAND_DISPATCH = "command_dispatch"
    const val STAGE_COMMAND_PARSE = "command_parse"
    const val STAGE_COMMAND_ACK = "command_ack"
    const val STAGE_COMMAND_SEND = "command_send"
    const val STAGE_COMMAND_REPLY = "command_reply"
    const val STAGE_CANDIDATE = "candidate"
    const val STAGE_START = "start"
    const val STAGE_FINAL = "final"

    /**
     * Values for the "result" field. gateResult below produces only "passed" and "blocked".
     */
    const val RESULT_PASSED = "passed"
    const val RESULT_SKIPPED = "skipped"
    const val RESULT_BLOCKED = "blocked"
    const val RESULT_FAILED = "failed"
    const val RESULT_TIMEOUT = "timeout"
    const val RESULT_UNRECOGNIZED = "unrecognized"

    /**
     * Reason codes for the business gate. BUSINESS_GATE_PASSED has the same text that the Ready
     * cases of the reasonCode properties return as a literal.
     */
    const val BUSINESS_GATE_PASSED = "business_gate_passed"
    const val BUSINESS_GATE_BLOCKED_PREFLIGHT = "business_gate_blocked_preflight"
    const val BUSINESS_GATE_BLOCKED_CONNECTION = "business_gate_blocked_connection"
    const val BUSINESS_GATE_BLOCKED_AUDIO_ROUTE = "business_gate_blocked_audio_route"
    const val BUSINESS_GATE_NOT_REQUIRED = "business_gate_not_required"

    /**
     * Reason codes for a scan request that either went ahead or was skipped because of the current
     * connection or OTA state.
     */
    const val SCAN_REQUESTED = "scan_requested"
    const val SCAN_SKIPPED_HAS_CONNECTED_DEVICE = "scan_skipped_has_connected_device"
    const val SCAN_SKIPPED_ALREADY_CONNECTING = "scan_skipped_already_connecting"
    const val SCAN_SKIPPED_RECONNECTING = "scan_skipped_reconnecting"
    const val SCAN_SKIPPED_OTA_IN_PROGRESS = "scan_skipped_ota_in_progress"
    const val SCAN_START_FAILED = "scan_start_failed"

    /**
     * Reason codes for connection handling and for candidate devices that are rejected.
     */
    const val CONNECTION_EVENT_HANDLED = "connection_event_handled"
    const val PREFLIGHT_RECOVERED_EXISTING_CONNECTION = "preflight_recovered_existing_connection"
    const val DEVICE_NOT_FOUND = "device_not_found"
    const val CANDIDATE_NOT_HISTORY_DEVICE = "candidate_not_history_device"
    const val CONNECTION_FAILED = "connection_failed"
    const val RCSP_INIT_FAILED = "rcsp_init_failed"
    const val RCSP_NOT_READY = "rcsp_not_ready"

    /**
     * Reason codes for device event listening and for each step of a device command: prepare,
     * parse, business handling, send and reply.
     */
    const val DEVICE_EVENT_LISTENER_REGISTERED = "device_event_listener_registered"
    const val DEVICE_EVENT_LISTENER_MISSING = "device_event_listener_missing"
    const val DEVICE_EVENT_PAYLOAD_EMPTY = "device_event_payload_empty"
    const val DISCONNECTED = "disconnected"
    const val COMMAND_PREPARE_PASSED = "command_prepare_passed"
    const val COMMAND_BLOCKED_PREPARE = "command_blocked_prepare"
    const val COMMAND_FAILED_PARSE = "command_failed_parse"
    const val COMMAND_BUSINESS_CONSUMED = "command_business_consumed"
    const val COMMAND_BUSINESS_HANDLER_FAILED = "command_business_handler_failed"
    const val COMMAND_BUSINESS_HANDLER_MISSING = "command_business_handler_missing"
    const val COMMAND_RESPONSE_DISPATCHED = "command_response_dispatched"
    const val COMMAND_RESPONSE_IGNORED = "command_response_ignored"
    const val COMMAND_RESPONSE_PARSE_FAILED = "command_response_parse_failed"
    const val COMMAND_ACK_MISSING = "command_ack_missing"
    const val COMMAND_FAILED_SEND = "command_failed_send"
    const val COMMAND_FAILED_BUSINESS_HANDLER = "command_failed_business_handler"
    const val COMMAND_REPLY_REQUESTED = "command_reply_requested"
    const val COMMAND_REPLY_PASSED = "command_reply_passed"
    const val COMMAND_REPLY_FAILED = "command_reply_failed"
    const val COMMAND_RESPONSE_RECEIVED = "command_response_received"
    const val COMMAND_SEND_REQUESTED = "command_send_requested"
    const val COMMAND_SEND_PASSED = "command_send_passed"
    const val COMMAND_SEND_FAILED = "command_send_failed"
    const val COMMAND_SKIPPED_INVALID_PAYLOAD = "command_skipped_invalid_payload"
    const val COMMAND_SKIPPED_NO_SESSION = "command_skipped_no_session"
    const val COMMAND_SKIPPED_NOT_RCSP_READY = "command_skipped_not_rcsp_ready"
    const val COMMAND_SKIPPED_UNSUPPORTED_MODE = "command_skipped_unsupported_mode"

    /**
     * Reason codes for waits and checks of RCSP readiness and the audio route.
     */
    const val RCSP_WAIT_TIMEOUT = "rcsp_wait_timeout"
    const val NO_ACTIVE_ROUTE = "no_active_route"
    const val ROUTE_MISMATCH = "route_mismatch"
    const val AUDIO_ROUTE_CHECK_UNAVAILABLE = "audio_route_check_unavailable"

    /**
     * Preflight reason codes. The reasonCode properties below return these same texts as literals,
     * so any change to one must be matched in the other.
     */
    const val LOCATION_SERVICE_DISABLED = "location_service_disabled"
    const val BLUETOOTH_DISABLED = "bluetooth_disabled"
    const val LOCATION_PERMISSION_MISSING = "location_permission_missing"
    const val BLUETOOTH_PERMISSION_MISSING = "bluetooth_permission_missing"

    const val CANDIDATE_FILTERED = "candidate_filtered"
    const val CANDIDATE_NOT_TARGET_PRODUCT = "candidate_not_target_product"

    const val NO_RCSP_READY_DEVICE = "no_rcsp_ready_device"

    /**
     * Only gate, stage, result and reasonCode are required. Each nullable parameter adds one field
     * when non-null and is left out entirely otherwise, so a missing value never shows up as a
     * null field. For example, passing only needsScan = true yields five fields, with needs_scan
     * last.
     */
    fun fields(
        gate: String,
        stage: String,
        decision: String? = null,
        result: String,
        reasonCode: String,
        resultCategory: String? = null,
        blockedStage: String? = null,
        skippedStage: String? = null,
        trigger: JieliDeviceReadinessTrigger? = null,
        connectionState: JieliConnectionState? = null,
        elapsedMillis: Long? = null,
        isReady: Boolean? = null,
        isAudioRouteReady: Boolean? = null,
        needsScan: Boolean? = null,
        needsRcsp: Boolean? = null,
        needsAudioRoute: Boolean? = null,
        scanTimeoutMillis: Int? = null,
        extra: List<AppLogField> = emptyList()
    ): List<AppLogField> {
        // These four keys always come first and in this order, whatever optional arguments are
        // given.
        val fields = mutableListOf<AppLogField>(
            AppLogField.string("gate", gate),
            AppLogField.string("stage", stage),
            AppLogField.string("result", result),
            AppLogField.string("reason_code", reasonCode)
        )
        // No field is added for a null argument. false and 0 are still logged because only null is
        // tested.
        if (decision != null) {
            fields += AppLogField.string("decision", decision)
        }
        if (resultCategory != null) {
            fields += AppLogField.string("result_category", resultCategory)
        }
        if (blockedStage != null) {
            fields += AppLogField.string("blocked_stage", blockedStage)
        }
        if (skippedStage != null) {
            fields += AppLogField.string("skipped_stage", skippedStage)
        }
        // The domain type is written through its logValue mapping, not its toString.
        if (trigger != null) {
            fields += AppLogField.string("trigger", trigger.logValue)
        }
        if (connectionState != null) {
            fields += AppLogField.string("connection_state", connectionState.logValue)
        }
        // The elapsed time goes through the duration helper rather than a plain number field, so
        // it is typed the same way in both builder methods.
        if (elapsedMillis != null) {
            fields += AppLogField.durationMillis("elapsed_ms", elapsedMillis)
        }
        if (isReady != null) {
            fields += AppLogField.bool("is_ready", isReady)
        }
        if (isAudioRouteReady != null) {
            fields += AppLogField.bool("is_audio_route_ready", isAudioRouteReady)
        }
        if (needsScan != null) {
            fields += AppLogField.bool("needs_scan", needsScan)
        }
        if (needsRcsp != null) {
            fields += AppLogField.bool("needs_rcsp", needsRcsp)
        }
        if (needsAudioRoute != null) {
            fields += AppLogField.bool("needs_audio_route", needsAudioRoute)
        }
        if (scanTimeoutMillis != null) {
            fields += AppLogField.int("scan_timeout_ms", scanTimeoutMillis)
        }
        // extra is appended after every built-in field, and the list concatenation returns a new
        // list. A key repeated in extra is therefore added again rather than replacing the earlier
        // field.
        return fields + extra
    }

    /**
     * Mirrors fields for device commands, but the gate is fixed to DEVICE_COMMAND_GATE. Trigger
     * and connection state arrive here as already formatted strings, not as domain types.
     */
    fun commandFields(
        stage: String,
        result: String,
        reasonCode: String,
        resultCategory: String? = null,
        trigger: String? = null,
        commandType: String? = null,
        commandName: String? = null,
        commandDirection: String? = null,
        payloadLength: Int? = null,
        payloadEmpty: Boolean? = null,
        sessionState: String? = null,
        connectionState: String? = null,
        hasReadySession: Boolean? = null,
        responseResult: String? = null,
        deviceAddress: String? = null,
        deviceSerialNumber: String? = null,
        elapsedMillis: Long? = null,
        blockedStage: String? = null,
        extra: List<AppLogField> = emptyList()
    ): List<AppLogField> {
        // Same leading four keys as fields, with the gate supplied by the object itself.
        val fields = mutableListOf<AppLogField>(
            AppLogField.string("gate", DEVICE_COMMAND_GATE),
            AppLogField.string("stage", stage),
            AppLogField.string("result", result),
            AppLogField.string("reason_code", reasonCode)
        )
        if (resultCategory != null) {
            fields += AppLogField.string("result_category", resultCategory)
        }
        if (trigger != null) {
            fields += AppLogField.string("trigger", trigger)
        }
        if (commandType != null) {
            fields += AppLogField.string("command_type", commandType)
        }
        if (commandName != null) {
            fields += AppLogField.string("command_name", commandName)
        }
        if (commandDirection != null) {
            fields += AppLogField.string("command_direction", commandDirection)
        }
        // The payload length goes through a dedicated helper rather than AppLogField.int.
        if (payloadLength != null) {
            fields += AppLogField.payloadLength("payload_length", payloadLength)
        }
        if (payloadEmpty != null) {
            fields += AppLogField.bool("payload_empty", payloadEmpty)
        }
        if (sessionState != null) {
            fields += AppLogField.string("session_state", sessionState)
        }
        if (connectionState != null) {
            fields += AppLogField.string("connection_state", connectionState)
        }
        if (hasReadySession != null) {
            fields += AppLogField.bool("has_ready_session", hasReadySession)
        }
        if (responseResult != null) {
            fields += AppLogField.string("response_result", responseResult)
        }
        // The device address goes through AppLogField.deviceAddress, which picks the key itself,
        // unlike the other fields that are named here.
        if (deviceAddress != null) {
            fields += AppLogField.deviceAddress(deviceAddress)
        }
        if (deviceSerialNumber != null) {
            fields += AppLogField.string("device_sn", deviceSerialNumber)
        }
        if (elapsedMillis != null) {
            fields += AppLogField.durationMillis("elapsed_ms", elapsedMillis)
        }
        if (blockedStage != null) {
            fields += AppLogField.string("blocked_stage", blockedStage)
        }
        // As in fields, extra follows every built-in field.
        return fields + extra
    }
}

/**
 * Because the when is used as a value and has no else branch, a new trigger case will not compile
 * until it is given a log value here.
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
 * Connecting, Connected, RcspReady and Failed are matched by type, so any data they carry is
 * dropped and only the state name is logged.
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

/**
 * Ready maps to the business-gate-passed code rather than a preflight-specific one, while the
 * failing statuses map to their own preflight or scan codes.
 */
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
 * The wording differs from reasonCode for the permission cases. For example,
 * MissingBluetoothPermission logs "missing_bluetooth_permission" here but
 * "bluetooth_permission_missing" as its reason code.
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
 * Every result except Ready counts as "blocked", so this property never yields "failed", even for
 * the Failed case.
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
 * NeedDeviceConnection and Failed share one code, so the reason code alone cannot tell a missing
 * device from a failed one.
 */
val JieliDeviceReadinessResult.reasonCode: String
    get() = when (this) {
        JieliDeviceReadinessResult.Ready -> "business_gate_passed"
        JieliDeviceReadinessResult.NeedBluetoothPermission -> "bluetooth_permission_missing"
        JieliDeviceReadinessResult.NeedLocationPermission -> "location_permission_missing"
        JieliDeviceReadinessResult.NeedLocationService -> "location_service_disabled"
        JieliDeviceReadinessResult.NeedDeviceConnection,
        is JieliDeviceReadinessResult.Failed -> "business_gate_blocked_connection"
    }

/**
 * SdkError and ConnectionFailed both report "connection_failed", so the two cannot be told apart
 * by this code alone.
 */
val JieliConnectionFailureReason.reasonCode: String
    get() = when (this) {
        JieliConnectionFailureReason.DeviceNotFound -> "device_not_found"
        JieliConnectionFailureReason.ScanStartFailed -> "scan_start_failed"
        JieliConnectionFailureReason.ConnectionFailed -> "connection_failed"
        JieliConnectionFailureReason.RcspInitFailed -> "rcsp_init_failed"
        JieliConnectionFailureReason.SdkError -> "connection_failed"
    }
