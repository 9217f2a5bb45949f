/*
 * Turns a stream of connection states into app-facing flows for availability, device info, battery
 * and serial number, and dispatches incoming device events. One collector in init maps each
 * connection state, clears all derived device state whenever the link is not RCSP-ready, and
 * tracks disconnect and onboarding-failure analytics. A second collector remembers the media
 * volume while connected, so a disconnect can report it. Connection success is reported once per
 * connection, only when the link is connected, a scene is pending and a serial number is known.
 * Whichever of the state collector, refreshDeviceInfo, onDeviceEvent or configureAnalytics
 * supplies the last of these triggers the report.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.audio.system.AppMediaVolumeMonitoring
import com.zalvoza.translator.services.audio.system.NoopAppMediaVolumeMonitor
import com.zalvoza.translator.services.jieli.JieliGateDiagnostics
import com.zalvoza.translator.services.jieli.connection.JieliConnectionFailureReason
import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.services.jieli.connection.JieliDeviceSession
import com.zalvoza.translator.shared.observability.AppAnalyticsConnectionScene
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import com.zalvoza.translator.shared.observability.AppProductAnalyticsTracking
import com.zalvoza.translator.shared.observability.NoopAppProductAnalyticsTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Trims the value and turns null or blank input into null, so only a non-blank serial ever counts
 * as known; for example "  AB12 " becomes "AB12".
 */
private fun String?.normalizedSerialNumber(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Gives the stage label for an onboarding failure report. A null result (DeviceNotFound, SdkError)
 * means that failure is not reported as an onboarding failure at all.
 */
private val JieliConnectionFailureReason.onboardingRCSPFailureStage: String?
    get() = when (this) {
        JieliConnectionFailureReason.ScanStartFailed -> "scan_start"
        JieliConnectionFailureReason.DeviceNotFound,
        JieliConnectionFailureReason.SdkError -> null
        JieliConnectionFailureReason.ConnectionFailed -> "bluetooth_connection"
        JieliConnectionFailureReason.RcspInitFailed -> "rcsp_init"
    }

/**
 * deviceInfoProvider is called synchronously on each refresh. The scope hosts both collectors
 * started in init, and they run until that scope is cancelled.
 */
class JieliDeviceCoordinator(
    connectionStates: StateFlow<JieliConnectionState>,
    private val deviceInfoProvider: (JieliDeviceSession) -> JieliDeviceInfo?,
    scope: CoroutineScope,
    private val mediaVolumeMonitor: AppMediaVolumeMonitoring = NoopAppMediaVolumeMonitor
) {
    /**
     * Seeded from the current connection state, so readers see a correct value before the
     * collector handles its first emission.
     */
    private val mutableAvailability = MutableStateFlow(mapAvailability(connectionStates.value))
    private val mutableDeviceInfo = MutableStateFlow<JieliDeviceInfoState>(JieliDeviceInfoState.Unknown)
    private val mutableBatteryState = MutableStateFlow<JieliDeviceBatteryState?>(null)
    private val mutableSerialNumber = MutableStateFlow<String?>(null)
    /**
     * Events are not replayed to late subscribers; if 16 events are already buffered for a slow
     * subscriber, tryEmit returns false and that event is lost.
     */
    private val mutableDeviceEvents = MutableSharedFlow<JieliDeviceEvent>(extraBufferCapacity = 16)
    /**
     * Receives the base64 key from DeviceSecretKeyReceived events; while null, keys are ignored.
     */
    var deviceSecretKeyHandler: ((String) -> Unit)? = null
    /**
     * Called only for serial numbers arriving as device events, never for ones filled in by
     * refreshDeviceInfo.
     */
    var deviceSerialNumberHandler: ((String) -> Unit)? = null
    /**
     * Invoked on every non-RcspReady state, including repeated ones, after the serial number flow
     * is cleared.
     */
    var deviceSerialNumberResetHandler: (() -> Unit)? = null
    private var analyticsTracker: AppProductAnalyticsTracking = NoopAppProductAnalyticsTracker
    /**
     * Non-null means a connection success still has to be reported for this scene. It is cleared
     * once reported or when the link leaves RcspReady.
     */
    private var pendingConnectionScene: AppAnalyticsConnectionScene? = null
    /**
     * Volume last seen during the current connection, sent with the disconnect event and then
     * reset.
     */
    private var lastConnectedMediaVolumePercent: Int? = null
    /**
     * Until configureAnalytics replaces it, every connection is attributed to the Runtime scene.
     */
    private var connectionSceneProvider: () -> AppAnalyticsConnectionScene = { AppAnalyticsConnectionScene.Runtime }

    val availability: StateFlow<JieliDeviceAvailability> = mutableAvailability.asStateFlow()
    val deviceInfo: StateFlow<JieliDeviceInfoState> = mutableDeviceInfo.asStateFlow()
    val batteryState: StateFlow<JieliDeviceBatteryState?> = mutableBatteryState.asStateFlow()
    val serialNumber: StateFlow<String?> = mutableSerialNumber.asStateFlow()
    val deviceEvents: SharedFlow<JieliDeviceEvent> = mutableDeviceEvents.asSharedFlow()

    init {
        scope.launch {
            // A volume is recorded only while already Connected and only when non-null, so changes
            // before or after a connection never overwrite the value reported on disconnect.
            mediaVolumeMonitor.mediaVolumePercent.collect { mediaVolumePercent ->
                if (mutableAvailability.value is JieliDeviceAvailability.Connected && mediaVolumePercent != null) {
                    lastConnectedMediaVolumePercent = mediaVolumePercent
                }
            }
        }

        scope.launch {
            // Local to this collector; it stops repeated Failed states from producing duplicate
            // onboarding failure reports.
            var didReportConnectionFailure = false
            connectionStates.collect { state ->
                val previousAvailability = mutableAvailability.value
                val nextAvailability = mapAvailability(state)
                val wasConnected = previousAvailability is JieliDeviceAvailability.Connected
                val isConnected = nextAvailability is JieliDeviceAvailability.Connected
                // Dropping from RcspReady to anything else counts as a disconnect, including plain
                // link-level Connected, which maps to Connecting. The serial number is read here
                // before the else branch below clears it in the same iteration.
                if (wasConnected && !isConnected) {
                    analyticsTracker.trackDeviceDisconnected(
                        deviceSerialNumber = mutableSerialNumber.value.orEmpty(),
                        mediaVolumePercent = lastConnectedMediaVolumePercent
                    )
                    lastConnectedMediaVolumePercent = null
                }
                // Availability is still the old value at this point, so the volume collector
                // cannot have recorded anything yet; refreshing and reading the current volume
                // seeds it instead.
                if (!wasConnected && isConnected) {
                    pendingConnectionScene = connectionSceneProvider()
                    mediaVolumeMonitor.refresh()
                    mediaVolumeMonitor.mediaVolumePercent.value?.let { mediaVolumePercent ->
                        lastConnectedMediaVolumePercent = mediaVolumePercent
                    }
                }
                val failureReason = (state as? JieliConnectionState.Failed)?.reason
                val failureStage = failureReason?.onboardingRCSPFailureStage
                // An onboarding failure is reported once until a non-failure state resets the flag.
                if (failureStage != null) {
                    // The scene is checked at failure time, so failures while the provider reports
                    // Runtime are never tracked.
                    if (!didReportConnectionFailure && connectionSceneProvider() == AppAnalyticsConnectionScene.Onboarding) {
                        analyticsTracker.trackDeviceConnectionFailed(
                            deviceSerialNumber = mutableSerialNumber.value,
                            scene = AppAnalyticsConnectionScene.Onboarding,
                            failureStage = failureStage
                        )
                        didReportConnectionFailure = true
                    }
                } else {
                    // Any state without a reportable stage, including Failed(DeviceNotFound),
                    // re-arms reporting for the next failure.
                    didReportConnectionFailure = false
                }
                // Published after the transition checks above, which compare against the old
                // value, and before refreshDeviceInfo, which reads the session from availability.
                mutableAvailability.value = nextAvailability
                if (state is JieliConnectionState.RcspReady) {
                    // Runs again on every repeated RcspReady emission; battery and serial are
                    // kept, because refreshDeviceInfo fills them only when unset.
                    refreshDeviceInfo()
                    reportConnectionSuccessIfReady()
                } else {
                    // Any state other than RcspReady discards the pending success report and all
                    // per-device data. Failed states leave a Failed info state carrying the
                    // connection's message.
                    pendingConnectionScene = null
                    mutableDeviceInfo.value = state.toDeviceInfoState()
                    mutableBatteryState.value = null
                    mutableSerialNumber.value = null
                    AppLogger.shared.updateContext(deviceSerialNumber = null)
                    deviceSerialNumberResetHandler?.invoke()
                }
            }
        }
    }

    /**
     * If a device is already connected, the new provider's scene becomes pending at once, and
     * success is reported immediately when a serial number is already known.
     */
    fun configureAnalytics(
        tracker: AppProductAnalyticsTracking,
        connectionSceneProvider: () -> AppAnalyticsConnectionScene
    ) {
        analyticsTracker = tracker
        this.connectionSceneProvider = connectionSceneProvider
        if (mutableAvailability.value is JieliDeviceAvailability.Connected) {
            pendingConnectionScene = connectionSceneProvider()
            reportConnectionSuccessIfReady()
        }
    }

    /**
     * Without a Connected session, info resets to Unknown. With one, battery and serial are taken
     * from the provider only when still unset, so values from device events take precedence.
     */
    fun refreshDeviceInfo() {
        val session = (availability.value as? JieliDeviceAvailability.Connected)?.session ?: run {
            mutableDeviceInfo.value = JieliDeviceInfoState.Unknown
            return
        }
        val info = deviceInfoProvider(session)
        mutableDeviceInfo.value = if (info != null) {
            if (mutableBatteryState.value == null) {
                info.batteryState?.let { mutableBatteryState.value = it }
            }
            if (mutableSerialNumber.value == null) {
                info.serialNumber.normalizedSerialNumber()?.let { serialNumber ->
                    mutableSerialNumber.value = serialNumber
                    AppLogger.shared.updateContext(deviceSerialNumber = serialNumber)
                    // Covers the case where RcspReady arrived first and the serial became known
                    // only through this refresh.
                    reportConnectionSuccessIfReady()
                }
            }
            JieliDeviceInfoState.Available(info)
        } else {
            // A null result from the provider leaves any existing battery and serial values
            // untouched.
            JieliDeviceInfoState.Failed("无法获取杰理设备信息")
        }
    }

    /**
     * Logs receipt first, then updates state and calls handlers, then emits. Subscribers to
     * deviceEvents therefore already see the updated flows, and the event is emitted even when its
     * data was rejected.
     */
    fun onDeviceEvent(event: JieliDeviceEvent) {
        logDeviceEvent(event)
        when (event) {
            is JieliDeviceEvent.DeviceBatteryStateChanged -> {
                // Readings outside 0..100, such as 101 or -1, keep the previous battery state.
                if (event.percent in 0..100) {
                    mutableBatteryState.value = JieliDeviceBatteryState(
                        percent = event.percent,
                        isCharging = event.isCharging
                    )
                }
            }
            is JieliDeviceEvent.DeviceSecretKeyReceived -> deviceSecretKeyHandler?.invoke(event.base64Key)
            is JieliDeviceEvent.DeviceSerialNumberReceived -> {
                // Unlike refreshDeviceInfo, an event serial always overwrites the current one; a
                // blank serial is dropped without calling the handler.
                event.serialNumber.normalizedSerialNumber()?.let { serialNumber ->
                    mutableSerialNumber.value = serialNumber
                    AppLogger.shared.updateContext(deviceSerialNumber = serialNumber)
                    deviceSerialNumberHandler?.invoke(serialNumber)
                    reportConnectionSuccessIfReady()
                }
            }
            else -> Unit
        }
        mutableDeviceEvents.tryEmit(event)
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = AppLogLevel.Info,
                name = "设备事件已消费",
                message = "杰理设备事件已被业务消费",
                fields = JieliGateDiagnostics.commandFields(
                    stage = "command_dispatch",
                    result = "passed",
                    reasonCode = "command_business_consumed",
                    trigger = "deviceCoordinator",
                    commandType = event.commandType,
                    commandName = event.logDescription,
                    commandDirection = "receive"
                )
            )
        )
    }

    /**
     * Needs all three of a pending scene, a Connected availability and a known serial. For
     * example, RcspReady arriving with no serial waits until a serial event sets one, which then
     * reports once and clears the scene.
     */
    private fun reportConnectionSuccessIfReady() {
        val scene = pendingConnectionScene ?: return
        if (mutableAvailability.value !is JieliDeviceAvailability.Connected) return
        val serialNumber = mutableSerialNumber.value ?: return
        pendingConnectionScene = null
        analyticsTracker.trackDeviceConnectionSucceeded(serialNumber, scene)
    }

    /**
     * The secret key is logged only by its length, never its contents.
     */
    private fun logDeviceEvent(event: JieliDeviceEvent) {
        val fields = when (event) {
            is JieliDeviceEvent.DeviceBatteryStateChanged -> AppLogField.battery(event.percent, event.isCharging)
            is JieliDeviceEvent.DeviceSecretKeyReceived -> listOf(AppLogField.secretReceived(event.base64Key.length))
            is JieliDeviceEvent.DeviceSerialNumberReceived -> listOf(AppLogField.deviceSerialNumber(event.serialNumber))
            else -> listOf(AppLogField.deviceCommand(event.logDescription))
        }
        // Identical battery readings share a throttle key with a 10-second interval, while a
        // reading with a different percent or charging flag gets its own key.
        val throttle = if (event is JieliDeviceEvent.DeviceBatteryStateChanged) {
            AppLogThrottle.PerKey(
                key = "jieli.battery.${event.percent}.${event.isCharging}",
                intervalMillis = 10_000
            )
        } else {
            AppLogThrottle.None
        }
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = AppLogLevel.Info,
                name = "设备事件已收到",
                message = "收到杰理设备事件",
                fields = JieliGateDiagnostics.commandFields(
                    stage = "command_dispatch",
                    result = "passed",
                    reasonCode = "command_response_dispatched",
                    trigger = "deviceCoordinator",
                    commandType = event.commandType,
                    commandName = event.logDescription,
                    commandDirection = "receive",
                    extra = fields
                ),
                throttle = throttle
            )
        )
    }

    /**
     * Only RcspReady makes the device usable; a bare link-level Connected still counts as
     * Connecting.
     */
    private fun mapAvailability(state: JieliConnectionState): JieliDeviceAvailability = when (state) {
        is JieliConnectionState.RcspReady -> JieliDeviceAvailability.Connected(state.session)
        JieliConnectionState.Scanning,
        is JieliConnectionState.Connecting,
        is JieliConnectionState.Connected -> JieliDeviceAvailability.Connecting
        JieliConnectionState.Disconnected,
        is JieliConnectionState.Failed -> JieliDeviceAvailability.Unavailable
    }

    /**
     * Only Failed carries a message; every other state maps to Unknown, including RcspReady, which
     * is never reached here because that case refreshes instead.
     */
    private fun JieliConnectionState.toDeviceInfoState(): JieliDeviceInfoState = when (this) {
        JieliConnectionState.Disconnected,
        JieliConnectionState.Scanning,
        is JieliConnectionState.Connecting,
        is JieliConnectionState.Connected,
        is JieliConnectionState.RcspReady -> JieliDeviceInfoState.Unknown
        is JieliConnectionState.Failed -> JieliDeviceInfoState.Failed(message)
    }
}
