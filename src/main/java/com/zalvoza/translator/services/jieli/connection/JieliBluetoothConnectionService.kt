/*
 * Manages the connection to a Jieli Bluetooth device: it scans, picks a device, connects
 * automatically or recovers an existing link, and publishes one connection state to callers. SDK
 * callbacks, startScan, recoverExistingConnection, connect and disconnect all feed events into
 * applyEvent, which runs them through the reducer and is the only writer of the state flow.
 * discoveredByAddress is shared state: scan results fill it, and later connection and RCSP
 * callbacks read it so they reuse the scan-time route. Callbacks are registered lazily by the
 * first startScan or recoverExistingConnection call, and release removes them, guarded so that
 * repeated calls are no-ops. All SDK access goes through ConnectionGateway and CallbackRegistrar,
 * so both can be swapped without touching the SDK.
 */
package com.zalvoza.translator.services.jieli.connection

import android.bluetooth.BluetoothDevice

import com.zalvoza.translator.services.jieli.JieliGateDiagnostics
import com.zalvoza.translator.services.jieli.logValue
import com.zalvoza.translator.services.jieli.reasonCode
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import com.jieli.bluetooth.bean.BleScanMessage
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice
import com.jieli.bluetooth.constant.BluetoothConstant
import com.jieli.bluetooth.impl.JL_BluetoothManager
import com.jieli.bluetooth.interfaces.bluetooth.BluetoothCallbackImpl
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback
import com.jieli.bluetooth.utils.BluetoothUtil

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every collaborator has a default, so production code only supplies sdkManager. callbackRegistrar
 * is a plain parameter, not a property, because it is only used once to build
 * callbackRegistration.
 */
class JieliBluetoothConnectionService internal constructor(
    private val sdkManager: JieliSdkManaging,
    private val candidateFilter: JieliDeviceCandidateFilter = JieliDeviceCandidateFilter(),
    private val targetResolver: JieliConnectionTargetResolver = JieliConnectionTargetResolver(),
    private val reducer: JieliConnectionStateReducer = JieliConnectionStateReducer(),
    private val scanStopPolicy: JieliScanStopPolicy = JieliScanStopPolicy(),
    private val autoConnectPolicy: JieliAutoConnectPolicy = JieliAutoConnectPolicy(),
    // 升级中屏蔽普通连接链路，避免扫描或断连误报影响 OTA。
    private val isOtaInProgress: () -> Boolean = { false },
    callbackRegistrar: CallbackRegistrar = SdkCallbackRegistrar(sdkManager),
    private val gateway: ConnectionGateway = SdkConnectionGateway(sdkManager),
) : JieliConnectionServicing {
    // Starts as Disconnected, and applyEvent is its only writer, so every transition passes
    // through the reducer and its change log.
    private val mutableState = MutableStateFlow<JieliConnectionState>(JieliConnectionState.Disconnected)
    // Each scanned device is stored under both its raw scan address and its resolved route
    // address. It is cleared when the adapter turns off and when a new discovery starts, so
    // entries never outlive one scan session.
    private val discoveredByAddress = mutableMapOf<String, JieliDiscoveredDevice>()
    // historyProvider reads gateway.historyDevices on every match, so a match always sees the
    // SDK's current history list instead of a snapshot. Address equality is delegated to the SDK's
    // isMatchDevice.
    private val historyMatcher = JieliHistoryDeviceMatcher(
        historyProvider = { gateway.historyDevices },
        historyAddress = { it.address },
        isMatch = { historyAddress, scannedAddress ->
            gateway.isMatchDevice(historyAddress, scannedAddress)
        },
    )

    // 只暴露连接状态，Android 或 SDK callback 不得直接泄漏到页面层。
    override val state: StateFlow<JieliConnectionState> = mutableState.asStateFlow()
    // Non-null only while the state is RcspReady. In every other state, including Failed, it
    // returns null.
    override val readySession: JieliDeviceSession?
        get() = (mutableState.value as? JieliConnectionState.RcspReady)?.session

    // Receives adapter, discovery, connection and error events from the SDK's Bluetooth manager
    // and turns each one into at most a few reducer events.
    private val bluetoothCallback = object : BluetoothCallbackImpl() {
        override fun onAdapterStatus(bEnabled: Boolean, bHasBle: Boolean) {
            // Only the adapter turning off is handled. Turning it on produces no event, so the
            // state stays wherever the off event left it until a scan or recovery starts.
            if (!bEnabled) {
                discoveredByAddress.clear()
                applyEvent(JieliConnectionEvent.Disconnected())
            }
        }

        // A discovery start wipes the previous scan's cache before ScanStarted is applied, so
        // auto-connect decisions never mix devices from two scans.
        override fun onDiscoveryStatus(bBle: Boolean, bStart: Boolean) {
            if (bStart) {
                discoveredByAddress.clear()
                applyEvent(JieliConnectionEvent.ScanStarted)
            } else {
                // Captured before ScanStopped is applied, because the reducer may move the state
                // off Scanning, and the not-found policy needs to know whether a scan was actually
                // in progress.
                val wasScanning = mutableState.value == JieliConnectionState.Scanning
                applyEvent(JieliConnectionEvent.ScanStopped)
                // The policy gets three inputs: whether a scan was running, whether the adapter is
                // on, and whether anything eligible was cached. For example, a scan that stops
                // while the adapter is off can be told apart from one that simply found nothing.
                if (
                    scanStopPolicy.shouldReportDeviceNotFound(
                        wasScanning,
                        BluetoothUtil.isBluetoothEnable(),
                        discoveredByAddress.isNotEmpty(),
                    )
                ) {
                    // Applied after ScanStopped, so the reducer sees the stop first and the
                    // failure second.
                    applyEvent(
                        JieliConnectionEvent.Failed(
                            reason = JieliConnectionFailureReason.DeviceNotFound,
                            message = "未发现杰理设备",
                        ),
                    )
                }
            }
        }

        // The gates run in a fixed order, and the first one that trips logs a skip and returns.
        // The order is OTA, null device, null scan message, SDK reconnecting, candidate filter,
        // existing connection, then connection in progress. A device reaches the cache only if it
        // passes every gate.
        override fun onDiscovery(device: BluetoothDevice?, bleScanMessage: BleScanMessage?) {
            // During OTA scan results are dropped entirely, not cached, so a scan that ends during
            // OTA can still look empty to the not-found policy.
            if (isOtaInProgress()) {
                logScanSkipped(
                    reasonCode = "scan_skipped_ota_in_progress",
                    level = AppLogLevel.Warning,
                    extra = listOf(AppLogField.bool("ota_in_progress", true)),
                )
                return
            }
            if (device == null) {
                logScanSkipped(
                    reasonCode = "candidate_filtered",
                    extra = listOf(AppLogField.bool("device_missing", true)),
                )
                return
            }
            if (bleScanMessage == null) {
                logScanSkipped(
                    reasonCode = "candidate_filtered",
                    deviceAddress = device.address,
                    extra = listOf(AppLogField.bool("scan_message_missing", true)),
                )
                return
            }
            // Checked before the candidate filter, so while the SDK is reconnecting no device is
            // cached, even an eligible one.
            if (gateway.isReconnecting) {
                logScanSkipped(
                    reasonCode = "scan_skipped_reconnecting",
                    deviceAddress = device.address,
                    extra = listOf(AppLogField.bool("is_reconnecting", true)),
                )
                return
            }

            val scanMessage = bleScanMessage.toJieliScanMessage()
            val deviceName = device.name
            val isEligible = candidateFilter.isEligible(device, scanMessage)
            // Ineligible devices are frequent during a scan, so this log is sampled (one in ten
            // under a single shared key) instead of being throttled per device address.
            if (!isEligible) {
                logScanSkipped(
                    reasonCode = "candidate_filtered",
                    deviceAddress = device.address,
                    extra = listOf(
                        AppLogField.bool("has_scan_message", true),
                        AppLogField.bool("has_device_name", !deviceName.isNullOrEmpty()),
                    ),
                    throttle = AppLogThrottle.Sample(
                        key = "jieli.scan.candidate.filtered",
                        every = 10,
                    ),
                )
                return
            }
            // Eligible devices seen while a device is already connected or connecting are also
            // left out of the cache.
            if (gateway.connectedDevice != null) {
                logScanSkipped(
                    reasonCode = "scan_skipped_has_connected_device",
                    deviceAddress = device.address,
                    extra = listOf(AppLogField.bool("has_connected_device", true)),
                )
                return
            }
            if (gateway.isConnecting) {
                logScanSkipped(
                    reasonCode = "scan_skipped_already_connecting",
                    deviceAddress = device.address,
                    extra = listOf(AppLogField.bool("is_connecting", true)),
                )
                return
            }
            // History is looked up with the raw scanned address, not the resolved route address.
            val isHistoryDevice = findRecoverableHistoryDevice(device.address) != null

            // The resolver may give a route address that differs from the scanned one. The display
            // name falls back to that route address when the device reports no name.
            val target = targetResolver.resolve(device, scanMessage)
            val discoveredDevice = JieliDiscoveredDevice(
                name = deviceName ?: target.route.address,
                address = target.route.address,
                route = target.route,
                device = target.device,
                initialIsCharging = scanMessage.initialIsCharging,
            )
            // Writing both keys lets later callbacks that report either address find the same
            // entry. When the two addresses are equal, the second write simply replaces the first
            // with the same object.
            discoveredByAddress[device.address] = discoveredDevice
            discoveredByAddress[target.route.address] = discoveredDevice
            val isTargetProduct = candidateFilter.isTargetProduct(scanMessage)

            // The SDK state is encoded as an integer: 1 when connected, 3 when connecting,
            // otherwise 0. The policy combines it with the history and target-product flags.
            val shouldAutoConnect = autoConnectPolicy.shouldConnect(
                isHistoryDevice = isHistoryDevice,
                isTargetProduct = isTargetProduct,
                connectionState = currentConnectionState(target.device),
            )
            if (shouldAutoConnect) {
                // connect also stops the scan, so at most one auto-connect is started per matching
                // result before scanning ends.
                connect(discoveredDevice)
            } else {
                // The connection state is read again for the log, so it reflects the SDK at log
                // time, which may differ from what the policy saw.
                logAutoConnectSkipped(
                    device = device,
                    isHistoryDevice = isHistoryDevice,
                    isTargetProduct = isTargetProduct,
                    connectionState = currentConnectionState(target.device),
                )
            }
        }

        // Ignored during OTA and for a null device. Otherwise the device is resolved through the
        // scan cache, so the event carries the scan-time route.
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            if (isOtaInProgress()) return
            val safeDevice = device ?: return
            val resolvedDevice = resolveConnectionDevice(safeDevice)
            // Throttled per address and status code, once per second, so repeated identical status
            // callbacks are logged only once within that window.
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Jieli,
                    level = AppLogLevel.Info,
                    name = "蓝牙连接状态变化",
                    message = "杰理蓝牙连接状态已变化",
                    fields = listOf(
                        AppLogField.string("设备名称", resolvedDevice.name),
                        AppLogField.deviceAddress(safeDevice.address),
                        AppLogField.int("状态码", status),
                    ),
                    throttle = AppLogThrottle.PerKey(
                        key = "jieli.bluetooth.status.${safeDevice.address}.$status",
                        intervalMillis = 1_000L,
                    ),
                ),
            )
            // The mapper may return null for a status it does not translate, and in that case the
            // state is left unchanged.
            JieliConnectionStatusMapper.bluetoothStatusEvent(
                device = resolvedDevice,
                status = status,
            )?.let(::applyEvent)
        }

        // A null error still produces a failure, with a default message and a null code.
        override fun onError(error: BaseError?) {
            if (isOtaInProgress()) return
            applyEvent(
                JieliConnectionEvent.Failed(
                    reason = JieliConnectionFailureReason.SdkError,
                    message = error?.message ?: "杰理蓝牙连接发生未知错误",
                    code = error?.code,
                ),
            )
        }
    }

    // Receives the SDK's RCSP protocol callbacks, which arrive after the Bluetooth link is up.
    private val rcspCallback = object : OnRcspCallback() {
        // A result code of 0 is logged at Info and anything else at Error. The code is passed on
        // unchanged, and the reducer decides what it means.
        override fun onRcspInit(device: BluetoothDevice?, code: Int) {
            if (isOtaInProgress()) return
            val safeDevice = device ?: return
            // Re-resolves the device, using the cached scan entry as a hint, so a device seen in
            // the scan keeps its scan-time details in the ready session.
            val resolvedDevice = resolveRcspDevice(safeDevice)
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Jieli,
                    level = if (code == 0) AppLogLevel.Info else AppLogLevel.Error,
                    name = "RCSP初始化回调",
                    message = "杰理RCSP初始化回调",
                    fields = listOf(
                        AppLogField.string("设备名称", resolvedDevice.name),
                        AppLogField.deviceAddress(safeDevice.address),
                        AppLogField.int("状态码", code),
                    ),
                ),
            )
            // rcspDevice is the raw SDK device. The resolved device may come from the scan-time
            // entry.
            applyEvent(
                JieliConnectionEvent.RcspInitialized(
                    device = resolvedDevice,
                    resultCode = code,
                    rcspDevice = safeDevice,
                ),
            )
        }

        // Mirrors onConnection but through the RCSP status mapper, and it is not logged here.
        override fun onConnectStateChange(device: BluetoothDevice?, status: Int) {
            if (isOtaInProgress()) return
            val safeDevice = device ?: return
            val resolvedDevice = resolveConnectionDevice(safeDevice)
            JieliConnectionStatusMapper.rcspStatusEvent(
                device = resolvedDevice,
                status = status,
            )?.let(::applyEvent)
        }
    }

    // Must be declared after both callback objects. Kotlin initializes properties in order, so
    // declaring it earlier would fail to compile.
    private val callbackRegistration = CallbackRegistrationState(
        registrar = callbackRegistrar,
        bluetoothCallback = bluetoothCallback,
        rcspCallback = rcspCallback,
    )

    // 注册设备回调后启动 SDK 扫描。
    override fun startScan(timeoutMillis: Int): Boolean {
        // The OTA check comes before callback registration, so a scan refused for OTA leaves the
        // callbacks unregistered. The later gates run after registration, so callbacks stay
        // registered even when they refuse.
        if (isOtaInProgress()) {
            logScanSkipped(
                reasonCode = "scan_skipped_ota_in_progress",
                level = AppLogLevel.Warning,
                extra = listOf(AppLogField.bool("ota_in_progress", true)),
            )
            return false
        }
        registerCallbacks()
        if (gateway.isConnecting) {
            logScanSkipped(
                reasonCode = "scan_skipped_already_connecting",
                extra = listOf(AppLogField.bool("is_connecting", true)),
            )
            return false
        }
        if (gateway.isReconnecting) {
            logScanSkipped(
                reasonCode = "scan_skipped_reconnecting",
                extra = listOf(AppLogField.bool("is_reconnecting", true)),
            )
            return false
        }
        // Returns false if the SDK rejects the scan. In that case a Failed event has already been
        // applied on top of ScanStarted.
        return startSdkScan(timeoutMillis = timeoutMillis)
    }

    // 默认扫描十秒。
    fun startScan(): Boolean {
        // DEFAULT_SCAN_TIMEOUT_MILLIS is passed to the SDK as the scan timeout.
        return startScan(timeoutMillis = DEFAULT_SCAN_TIMEOUT_MILLIS)
    }

    fun stopScan() {
        // No event is applied here. The state leaves Scanning only when onDiscoveryStatus reports
        // the stop.
        gateway.stopScan()
    }

    // A device counts as recoverable if its own address, or the address the SDK maps it to,
    // matches a history entry that canRecoverHistoryDevice accepts.
    override fun canRecoverFromSystemBluetoothDevice(device: BluetoothDevice): Boolean {
        return findRecoverableHistoryDevice(device.address) != null ||
            gateway.mappedDeviceAddress(device.address)?.let(::findRecoverableHistoryDevice) != null
    }

    // Uses the same gates as startScan, then picks a device that already has a link instead of
    // scanning. It returns true once a connect has been issued, and false for any gate or when no
    // candidate exists.
    override fun recoverExistingConnection(): Boolean {
        if (isOtaInProgress()) {
            logScanSkipped(
                reasonCode = "scan_skipped_ota_in_progress",
                level = AppLogLevel.Warning,
                extra = listOf(AppLogField.bool("ota_in_progress", true)),
            )
            return false
        }
        registerCallbacks()
        if (gateway.isConnecting) {
            logScanSkipped(
                reasonCode = "scan_skipped_already_connecting",
                extra = listOf(AppLogField.bool("is_connecting", true)),
            )
            return false
        }
        if (gateway.isReconnecting) {
            logScanSkipped(
                reasonCode = "scan_skipped_reconnecting",
                extra = listOf(AppLogField.bool("is_reconnecting", true)),
            )
            return false
        }
        // The first match wins, so the order of connectedRecoveryDevices decides which device is
        // recovered when several qualify.
        val connectedDevice = gateway.connectedRecoveryDevices
            .firstOrNull(::canRecoverConnectedDevice)
            ?: return false
        // The route is rebuilt from the connected address and the protocol found from its
        // profiles, so a route chosen by the resolver cannot override the live link.
        val protocol = gateway.connectionProtocolFor(connectedDevice)
        val recoveredDevice = JieliRcspDeviceResolver.resolve(
            deviceName = connectedDevice.name,
            deviceAddress = connectedDevice.address,
            discovered = null,
            device = connectedDevice,
        ).copy(route = JieliConnectionRoute(connectedDevice.address, protocol))
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = AppLogLevel.Info,
                name = "恢复已连接设备",
                message = "恢复已连接杰理设备",
                fields = listOf(
                    AppLogField.string("设备名称", recoveredDevice.name),
                    AppLogField.deviceAddress(connectedDevice.address),
                    AppLogField.int("连接协议", protocol),
                ),
            ),
        )
        // The state moves to connecting before the SDK call, so callbacks from connect land on a
        // state that already records the attempt.
        applyEvent(JieliConnectionEvent.ConnectionStarted(recoveredDevice))
        gateway.connect(connectedDevice, protocol)
        return true
    }

    // History matches (by direct or mapped address) win outright. Without a history match, a
    // device is accepted only if the filter allows unknown devices and the SDK sees it as
    // connected or as its connected device.
    private fun canRecoverConnectedDevice(device: BluetoothDevice): Boolean {
        if (
            findRecoverableHistoryDevice(device.address) != null ||
            gateway.mappedDeviceAddress(device.address)?.let(::findRecoverableHistoryDevice) != null
        ) {
            return true
        }
        if (!candidateFilter.canRecoverUnknownHistoryDevice()) return false
        return gateway.isConnectedBtDevice(device) ||
            gateway.connectedDevice?.let { BluetoothUtil.deviceEquals(it, device) } == true
    }

    fun disconnect() {
        // The SDK disconnect runs only if a device is in use, but Disconnected is applied either
        // way, so the state resets even with nothing to disconnect.
        sdkManager.controller.usingDevice?.let(gateway::disconnect)
        applyEvent(JieliConnectionEvent.Disconnected())
    }

    // Stops the scan and removes the callbacks, but does not reset the state. Because registration
    // is guarded, a later scan or recovery can register the callbacks again.
    override fun release() {
        stopScan()
        callbackRegistration.release()
    }

    private fun registerCallbacks() {
        callbackRegistration.register()
    }

    // A discovered entry without a BluetoothDevice is silently ignored, with no event and no log.
    private fun connect(discoveredDevice: JieliDiscoveredDevice) {
        val device = discoveredDevice.device ?: return
        // The state is updated before stopScan, so a discovery-stop callback triggered by that
        // call compares against the reduced state, not against Scanning.
        applyEvent(JieliConnectionEvent.ConnectionStarted(discoveredDevice))
        stopScan()
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = AppLogLevel.Info,
                name = "连接开始",
                message = "开始连接杰理设备",
                fields = listOf(
                    AppLogField.string("设备名称", discoveredDevice.name),
                    AppLogField.deviceAddress(discoveredDevice.route.address),
                    AppLogField.int("连接协议", discoveredDevice.route.protocol),
                ),
            ),
        )
        gateway.connect(device, discoveredDevice.route.protocol)
    }

    // A null or blank address rejects the entry before the filter sees its uid and pid.
    fun canRecoverHistoryDevice(history: HistoryBluetoothDevice): Boolean {
        return !history.address.isNullOrBlank() &&
            candidateFilter.canRecoverHistoryDevice(
                uid = history.uid,
                pid = history.pid,
            )
    }

    // Combines the history matcher with canRecoverHistoryDevice, so only entries that pass that
    // filter are returned.
    private fun findRecoverableHistoryDevice(address: String): HistoryBluetoothDevice? {
        return historyMatcher.match(address, ::canRecoverHistoryDevice)
    }

    // successEvent is applied before the SDK call. On failure the state therefore goes through the
    // success event first and then through Failed, unless reportFailure is false. Current callers
    // use the defaults.
    private fun startSdkScan(
        timeoutMillis: Int,
        successEvent: JieliConnectionEvent = JieliConnectionEvent.ScanStarted,
        reportFailure: Boolean = true,
    ): Boolean {
        applyEvent(successEvent)
        val ret = gateway.scan(timeoutMillis)
        // Any nonzero return from the SDK counts as failure, and the code is logged and carried in
        // the Failed event.
        return if (ret == 0) {
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Jieli,
                    level = AppLogLevel.Info,
                    name = "扫描启动结果",
                    message = "杰理SDK扫描启动成功",
                    fields = JieliGateDiagnostics.fields(
                        gate = "扫描门禁",
                        stage = "scan",
                        decision = "sdk_scan_start_succeeded",
                        result = "passed",
                        reasonCode = "connection_event_handled",
                        connectionState = mutableState.value,
                        scanTimeoutMillis = timeoutMillis,
                    ),
                ),
            )
            true
        } else {
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Jieli,
                    level = AppLogLevel.Warning,
                    name = "扫描启动结果",
                    message = "杰理SDK扫描启动失败",
                    fields = JieliGateDiagnostics.fields(
                        gate = "扫描门禁",
                        stage = "scan",
                        decision = "sdk_scan_start_failed",
                        result = "failed",
                        reasonCode = "scan_start_failed",
                        blockedStage = "scan",
                        connectionState = mutableState.value,
                        scanTimeoutMillis = timeoutMillis,
                        extra = listOf(
                            AppLogField.int("sdk_error_code", ret),
                        ),
                    ),
                ),
            )
            if (reportFailure) {
                applyEvent(
                    JieliConnectionEvent.Failed(
                        reason = JieliConnectionFailureReason.ScanStartFailed,
                        message = "杰理设备扫描启动失败: $ret",
                        code = ret,
                    ),
                )
            }
            false
        }
    }

    // Chooses which reason to log when the auto-connect policy declines. For example, a target
    // product that is not in history logs candidate_not_history_device. When both flags are true,
    // the refusal came from another input, such as the connection state, and it falls back to
    // candidate_filtered.
    private fun logAutoConnectSkipped(
        device: BluetoothDevice,
        isHistoryDevice: Boolean,
        isTargetProduct: Boolean,
        connectionState: Int,
    ) {
        val reasonCode = when {
            !isTargetProduct && !isHistoryDevice -> "candidate_filtered"
            !isHistoryDevice -> "candidate_not_history_device"
            !isTargetProduct -> "candidate_not_target_product"
            else -> "candidate_filtered"
        }
        logScanSkipped(
            reasonCode = reasonCode,
            deviceAddress = device.address,
            extra = listOf(
                AppLogField.bool("is_history_device", isHistoryDevice),
                AppLogField.bool("is_target_product", isTargetProduct),
                AppLogField.int("sdk_connection_state", connectionState),
            ),
        )
    }

    // The default throttle key combines the reason code with the device address, or with summary
    // when there is none. For example, a refused startScan while reconnecting logs at most once
    // per second under jieli.scan.skipped.scan_skipped_reconnecting.summary.
    private fun logScanSkipped(
        reasonCode: String,
        level: AppLogLevel = AppLogLevel.Debug,
        deviceAddress: String? = null,
        extra: List<AppLogField> = emptyList(),
        throttle: AppLogThrottle = AppLogThrottle.PerKey(
            key = "jieli.scan.skipped.$reasonCode.${deviceAddress ?: "summary"}",
            intervalMillis = 1_000L,
        ),
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = level,
                name = "扫描跳过",
                message = "杰理扫描或候选处理被跳过",
                fields = JieliGateDiagnostics.fields(
                    gate = "扫描门禁",
                    decision = "skip_scan_or_candidate",
                    result = "skipped",
                    reasonCode = reasonCode,
                    stage = "candidate",
                    connectionState = mutableState.value,
                    extra = listOf(AppLogField.deviceAddress(deviceAddress)) + extra,
                ),
                throttle = throttle,
            ),
        )
    }

    private fun findHistoryDevice(address: String): HistoryBluetoothDevice? {
        return historyMatcher.match(address)
    }

    // 把 SDK 连接状态映射为整数：1 已连接，3 连接中，0 其他。
    private fun currentConnectionState(device: BluetoothDevice): Int {
        return when {
            // The connected check runs first, so a device reported as both connected and
            // connecting yields 1.
            gateway.isConnectedBtDevice(device) -> 1
            BluetoothUtil.deviceEquals(device, gateway.connectingDevice) -> 3
            else -> 0
        }
    }

    // 优先复用扫描时已解析出的设备路由，找不到时再按设备信息解析。
    private fun resolveConnectionDevice(device: BluetoothDevice): JieliDiscoveredDevice {
        // The lookup order is the exact address, then the SDK-mapped address, then a fresh resolve
        // with no scan data. Unknown devices still get a route built from their own name and
        // address.
        val mappedDeviceAddress = gateway.mappedDeviceAddress(device.address)
        return discoveredByAddress[device.address]
            ?: mappedDeviceAddress?.let { discoveredByAddress[it] }
            ?: JieliRcspDeviceResolver.resolve(
                deviceName = device.name,
                deviceAddress = device.address,
                discovered = null,
                device = device,
            )
    }

    // Always builds a new resolved device, passing the cached or fallback entry as the discovered
    // hint.
    private fun resolveRcspDevice(device: BluetoothDevice): JieliDiscoveredDevice {
        val fallback = resolveConnectionDevice(device)
        return JieliRcspDeviceResolver.resolve(
            deviceName = device.name,
            deviceAddress = device.address,
            discovered = fallback,
            device = device,
        )
    }

    // 经 reducer 更新状态，状态类型变化时记录日志。
    private fun applyEvent(event: JieliConnectionEvent) {
        val previousState = mutableState.value
        val nextState = reducer.reduce(previousState, event)
        mutableState.value = nextState
        // Only a change of state class is logged. Moving between two states of the same class,
        // such as two different Failed reasons in a row, updates the flow silently.
        if (previousState::class.java != nextState::class.java) {
            val isFailed = nextState is JieliConnectionState.Failed
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Jieli,
                    level = if (isFailed) AppLogLevel.Error else AppLogLevel.Info,
                    name = "连接状态变化",
                    message = "杰理连接状态已变化",
                    fields = listOf(
                        AppLogField.string("上一状态", previousState::class.java.simpleName),
                        AppLogField.string("当前状态", nextState::class.java.simpleName),
                        AppLogField.string("previous_connection_state", previousState.logValue),
                        AppLogField.string("current_state", nextState.logValue),
                    ) + when (nextState) {
                        is JieliConnectionState.Failed -> listOf(
                            AppLogField.string("失败原因", nextState.reason.toString()),
                            AppLogField.string("reason_code", nextState.reason.reasonCode),
                            AppLogField.string("错误码", nextState.code?.toString() ?: "无"),
                            AppLogField.errorDetail(nextState.message),
                        )
                        else -> listOf(AppLogField.string("reason_code", "connection_event_handled"))
                    } + JieliGateDiagnostics.fields(
                        gate = if (nextState == JieliConnectionState.Scanning) "扫描门禁" else "连接门禁",
                        stage = if (nextState == JieliConnectionState.Scanning) "scan" else {
                            // Scanning maps to the scan stage, RcspReady to rcsp, and every other
                            // state, including Failed and Disconnected, to connection.
                            if (nextState is JieliConnectionState.RcspReady) "rcsp" else "connection"
                        },
                        decision = if (isFailed) "connection_failed" else "connection_event_handled",
                        result = if (isFailed) "failed" else "passed",
                        reasonCode = if (isFailed) {
                            (nextState as JieliConnectionState.Failed).reason.reasonCode
                        } else {
                            "connection_event_handled"
                        },
                        blockedStage = if (isFailed) "connection" else null,
                        connectionState = nextState,
                    ),
                ),
            )
        }
    }

    // 把 SDK 扫描信息转成 service 内部对象。
    private fun BleScanMessage.toJieliScanMessage(): JieliScanMessage {
        return JieliScanMessage(
            deviceType = deviceType,
            connectWay = connectWay,
            edrAddress = edrAddr,
            uid = uid,
            pid = pid,
            initialIsCharging = isDeviceCharging,
        )
    }

    companion object {
        /**
         * Ten seconds, in milliseconds, passed to the SDK scan as an Int.
         */
        const val DEFAULT_SCAN_TIMEOUT_MILLIS = 10_000
    }

    // 回调 host 不要求知道完整 SDK builder，只要求能注册连接相关回调。
    interface CallbackRegistrar {
        fun addBluetoothCallback(callback: IBluetoothEventListener)

        fun removeBluetoothCallback(callback: IBluetoothEventListener)

        fun registerRcspCallback(callback: OnRcspCallback)

        fun unregisterRcspCallback(callback: OnRcspCallback)
    }

    // 注册与释放保持幂等，避免重复注册回调。
    class CallbackRegistrationState(
        private val registrar: CallbackRegistrar,
        private val bluetoothCallback: IBluetoothEventListener = object : BluetoothCallbackImpl() {},
        private val rcspCallback: OnRcspCallback = object : OnRcspCallback() {},
    ) {
        private var callbacksRegistered = false
        // Holding the lock makes the check and the flag update atomic, so concurrent register
        // calls cannot add the callbacks twice.
        private val lock = Any()

        fun register() {
            synchronized(lock) {
                if (callbacksRegistered) return
                registrar.addBluetoothCallback(bluetoothCallback)
                registrar.registerRcspCallback(rcspCallback)
                // The flag is set only after both calls return. If either one throws, the flag
                // stays false and the next register retries both.
                callbacksRegistered = true
            }
        }

        fun release() {
            synchronized(lock) {
                if (!callbacksRegistered) return
                registrar.removeBluetoothCallback(bluetoothCallback)
                registrar.unregisterRcspCallback(rcspCallback)
                // After release the flag is false again, so a later register adds the callbacks
                // anew.
                callbacksRegistered = false
            }
        }
    }

    // 当前连接域依赖的 SDK 能力边界。
    interface ConnectionGateway {
        val isConnecting: Boolean
        val isReconnecting: Boolean
        val connectedDevice: BluetoothDevice?
        val connectingDevice: BluetoothDevice?
        val connectedRecoveryDevices: List<BluetoothDevice>
        val historyDevices: List<HistoryBluetoothDevice>

        /**
         * Returns the SDK result code, where 0 means the scan started.
         */
        fun scan(timeoutMillis: Int): Int

        fun stopScan()

        fun connect(device: BluetoothDevice, protocol: Int)

        fun disconnect(device: BluetoothDevice)

        fun isConnectedBtDevice(device: BluetoothDevice): Boolean

        /**
         * Returns null when the SDK has no mapping for the address. Callers then skip the mapped
         * lookup.
         */
        fun mappedDeviceAddress(address: String): String?

        fun isMatchDevice(address: String, otherAddress: String): Boolean

        fun remoteDevice(address: String): BluetoothDevice?

        fun connectionProtocolFor(device: BluetoothDevice): Int
    }

    // 默认实现：直接通过 SDK 注册和注销回调。
    private class SdkCallbackRegistrar(
        private val sdkManager: JieliSdkManaging,
    ) : CallbackRegistrar {
        override fun addBluetoothCallback(callback: IBluetoothEventListener) {
            sdkManager.bluetoothManager.addEventListener(callback)
        }

        override fun removeBluetoothCallback(callback: IBluetoothEventListener) {
            sdkManager.bluetoothManager.removeEventListener(callback)
        }

        override fun registerRcspCallback(callback: OnRcspCallback) {
            sdkManager.bluetoothManager.registerOnRcspCallback(callback)
        }

        override fun unregisterRcspCallback(callback: OnRcspCallback) {
            sdkManager.bluetoothManager.unregisterOnRcspCallback(callback)
        }
    }

    // Each getter goes back to sdkManager on every access instead of caching the manager, so
    // values always come from the manager currently held.
    private class SdkConnectionGateway(
        private val sdkManager: JieliSdkManaging,
    ) : ConnectionGateway {
        private val bluetoothManager: JL_BluetoothManager
            get() = sdkManager.bluetoothManager

        private val bluetoothOperation: IBluetoothOperation
            get() = bluetoothManager.bluetoothOperation

        override val isConnecting: Boolean
            get() = bluetoothOperation.isConnecting

        override val isReconnecting: Boolean
            get() = bluetoothManager.isReconnecting

        override val connectedDevice: BluetoothDevice?
            get() = bluetoothManager.connectedDevice

        override val connectingDevice: BluetoothDevice?
            get() = bluetoothOperation.connectingDevice

        /**
         * Collects candidates from the controller, the manager, the operation layer and the
         * system, in that order. Each list source is wrapped in runCatching, so one that throws
         * contributes nothing instead of aborting recovery. distinctBy keeps the first occurrence
         * of each address, so earlier sources take priority.
         */
        override val connectedRecoveryDevices: List<BluetoothDevice>
            get() = (
                listOfNotNull(
                    sdkManager.controller.usingDevice,
                    bluetoothManager.connectedDevice,
                    bluetoothOperation.connectedDevice,
                ) +
                    runCatching { bluetoothManager.connectedDeviceList.orEmpty() }.getOrDefault(emptyList()) +
                    runCatching { bluetoothOperation.connectedDeviceList.orEmpty() }.getOrDefault(emptyList()) +
                    runCatching { bluetoothOperation.connectedSppList.orEmpty() }.getOrDefault(emptyList()) +
                    runCatching { BluetoothUtil.getSystemConnectedBtDeviceList().orEmpty() }.getOrDefault(emptyList())
                ).distinctBy { it.address }

        /**
         * A null history list from the SDK becomes an empty list, so history matching simply finds
         * nothing.
         */
        override val historyDevices: List<HistoryBluetoothDevice>
            get() = bluetoothManager.historyBluetoothDeviceList.orEmpty()

        override fun scan(timeoutMillis: Int): Int {
            return bluetoothManager.scan(timeoutMillis)
        }

        override fun stopScan() {
            bluetoothManager.stopScan()
        }

        override fun connect(device: BluetoothDevice, protocol: Int) {
            bluetoothManager.connect(device, protocol)
        }

        override fun disconnect(device: BluetoothDevice) {
            bluetoothManager.disconnect(device)
        }

        override fun isConnectedBtDevice(device: BluetoothDevice): Boolean {
            return bluetoothManager.isConnectedBtDevice(device)
        }

        override fun mappedDeviceAddress(address: String): String? {
            return bluetoothManager.getMappedDeviceAddress(address)
        }

        override fun isMatchDevice(address: String, otherAddress: String): Boolean {
            return bluetoothManager.isMatchDevice(address, otherAddress)
        }

        override fun remoteDevice(address: String): BluetoothDevice? {
            return BluetoothUtil.getRemoteDevice(address)
        }

        // 杰理 SPP 走协议 2，普通 SPP 及其他情况走协议 1。
        override fun connectionProtocolFor(device: BluetoothDevice): Int {
            return when {
                // The Jieli SPP UUID is checked first, so a device advertising both profiles gets
                // protocol 2.
                BluetoothUtil.deviceHasProfile(device, BluetoothConstant.UUID_JIE_LI_SPP) -> 2
                BluetoothUtil.deviceHasProfile(device, BluetoothConstant.UUID_SPP) -> 1
                else -> 1
            }
        }
    }
}
