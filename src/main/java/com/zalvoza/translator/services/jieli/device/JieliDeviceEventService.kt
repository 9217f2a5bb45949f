/*
 * Receives custom RCSP commands from the currently selected Bluetooth device and turns the
 * recognised ones into `JieliDeviceEvent`s for `onDeviceEvent`. Each accepted command is logged,
 * parsed by `DeviceModeCommandParser`, given its reply and then dispatched. Mode start and switch
 * requests are not answered at once; they carry a response token that later sends a one-byte
 * result code. Every other recognised event is acknowledged straight away with status 0.
 * Retransmissions of a deferred request share one entry in `JieliDeferredCommandRetryGuard`, so
 * one still pending is dropped and one already answered gets its stored result again. `start`
 * registers the callback and `stop` removes it and clears the retry state.
 */
package com.zalvoza.translator.services.jieli.device

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.command.custom.CustomCmd
import com.jieli.bluetooth.bean.parameter.CustomParam
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback
import com.jieli.bluetooth.utils.BluetoothUtil
import com.zalvoza.translator.services.jieli.JieliGateDiagnostics
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseResult
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseSending
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * `currentDeviceProvider` is read on every incoming command, so switching devices needs no
 * re-registration. When `rcspResponses` is null, events are still dispatched, but no replies are
 * sent and deferred retries are not de-duplicated.
 */
class JieliDeviceEventService(
    private val rcspEvents: JieliRcspEventListening,
    private val rcspResponses: JieliRcspResponseSending? = null,
    private val currentDeviceProvider: () -> BluetoothDevice?,
    private val onDeviceEvent: (JieliDeviceEvent) -> Unit,
) {
    /**
     * Guards `start` and `stop` so that repeated calls neither register the callback twice nor
     * unregister one that was never added.
     */
    private var registered = false
    /**
     * Remembers deferred requests from the time they are accepted until `stop` clears them, along
     * with any result once their response token fires.
     */
    private val deferredCommandRetries = JieliDeferredCommandRetryGuard()
    /**
     * Order per command: filter by device, log receipt, parse, check for a retry, attach or send
     * the reply, log the dispatch, then call `onDeviceEvent`.
     */
    private val rcspCallback = object : OnRcspCallback() {
        override fun onRcspCommand(device: BluetoothDevice?, command: CommandBase<*, *>?) {
            // With no current device, every command is ignored, including ones from a device that
            // is still connected.
            val expectedDevice = currentDeviceProvider() ?: return
            // Commands from any device other than the expected one are dropped before logging.
            if (!BluetoothUtil.deviceEquals(expectedDevice, device)) {
                return
            }
            // Needed because the address is used below. A null device that passes the equality
            // check still ends processing here.
            val receivedDevice = device ?: return
            // Non-custom commands give null here. Their logs then report payload length 0, and
            // `payloadEmpty` is true, because `isEmpty() != false` also holds for null. Receipt
            // logs are throttled per device address and payload size at 1,000 ms.
            val customCommand = command as? CustomCmd
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Jieli,
                    level = AppLogLevel.Info,
                    name = "收到自定义命令",
                    message = "收到杰理自定义命令",
                    fields = JieliGateDiagnostics.commandFields(
                        stage = "command_parse",
                        result = "passed",
                        reasonCode = "command_response_received",
                        resultCategory = "deviceEvent",
                        commandDirection = "receive",
                        payloadLength = customCommand?.param?.data?.size ?: 0,
                        payloadEmpty = customCommand?.param?.data?.isEmpty() != false,
                        deviceAddress = receivedDevice.address
                    ),
                    throttle = AppLogThrottle.PerKey(
                        key = "jieli.custom.command.${receivedDevice.address}.${customCommand?.param?.data?.size ?: 0}",
                        intervalMillis = 1_000
                    )
                )
            )
            // Commands the parser does not recognise stop here, after the receipt log and before
            // any reply.
            val deviceEvent = DeviceModeCommandParser.parse(command) ?: return
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Jieli,
                    level = AppLogLevel.Info,
                    name = "自定义命令已识别",
                    message = "杰理自定义命令已识别",
                    fields = JieliGateDiagnostics.commandFields(
                        stage = "command_parse",
                        result = "passed",
                        reasonCode = "command_response_received",
                        resultCategory = "deviceEvent",
                        commandType = deviceEvent.commandType,
                        commandName = deviceEvent.logDescription,
                        commandDirection = "receive",
                        payloadLength = customCommand?.param?.data?.size ?: 0,
                        payloadEmpty = customCommand?.param?.data?.isEmpty() != false,
                        deviceAddress = receivedDevice.address
                    )
                )
            )
            // A key exists only for deferred-response events on a custom command when a responder
            // is present. It is built from address, SN and payload. The payload is turned into a
            // List because a List compares by content, while a ByteArray compares by identity. So
            // a resend with SN 5 and payload [1, 2] from the same address matches the first
            // request.
            val requestKey = if (deviceEvent.requiresDeferredResponse && customCommand != null && rcspResponses != null) {
                JieliDeferredCommandRequestKey(
                    deviceAddress = receivedDevice.address,
                    commandSn = customCommand.opCodeSn,
                    payload = customCommand.param?.data?.toList() ?: emptyList()
                )
            } else {
                // Without a key, the command skips the retry guard entirely and is always
                // dispatched.
                null
            }
            // A retransmitted deferred request is either ignored while pending or answered with the stored result.
            requestKey?.let { key ->
                val registration = deferredCommandRetries.register(key)
                when (registration) {
                    // First sighting: fall through to normal dispatch and token creation.
                    JieliDeferredCommandRetryRegistration.Accepted -> Unit
                    JieliDeferredCommandRetryRegistration.DuplicatePending -> {
                        // The business layer is already handling this request, so nothing is
                        // dispatched or replied. The eventual token reply answers the device.
                        logIgnoredDeferredCommandRetry(deviceEvent, receivedDevice, key)
                        return
                    }
                    is JieliDeferredCommandRetryRegistration.DuplicateCompleted -> {
                        // The request was already answered, so the stored code is re-sent without
                        // dispatching again. `customCommand` is non-null here because a key is
                        // only built for a custom command.
                        logReplayedDeferredCommandRetry(deviceEvent, receivedDevice, key, registration.result)
                        // The reply uses the retransmitted command object, so its SN is the one
                        // the device just sent.
                        sendModeResponse(
                            device = receivedDevice,
                            command = requireNotNull(customCommand),
                            deviceEvent = deviceEvent,
                            result = registration.result
                        )
                        return
                    }
                }
            }
            // Either attaches a deferred response token or sends the immediate acknowledgement
            // before the event leaves this class.
            val responseReadyEvent = withResponse(
                deviceEvent = deviceEvent,
                device = receivedDevice,
                command = command,
                deferredRequestKey = requestKey
            )
            AppLogger.shared.log(
                AppLogEvent(
                    domain = AppLogDomain.Jieli,
                    level = AppLogLevel.Info,
                    name = "自定义命令已分发",
                    message = "杰理自定义命令已分发",
                    fields = JieliGateDiagnostics.commandFields(
                        stage = "command_dispatch",
                        result = "passed",
                        reasonCode = "command_response_dispatched",
                        resultCategory = "deviceEvent",
                        commandType = deviceEvent.commandType,
                        commandName = deviceEvent.logDescription,
                        commandDirection = "receive",
                        payloadLength = customCommand?.param?.data?.size ?: 0,
                        payloadEmpty = customCommand?.param?.data?.isEmpty() != false,
                        deviceAddress = receivedDevice.address
                    )
                )
            )
            // For immediately acknowledged events, the reply has already been sent by the time
            // listeners run.
            onDeviceEvent(responseReadyEvent)
        }
    }

    /**
     * A second call returns before registering or logging anything.
     */
    fun start() {
        if (registered) return
        rcspEvents.registerOnRcspCallback(rcspCallback)
        registered = true
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = AppLogLevel.Info,
                name = "自定义命令监听已注册",
                message = "杰理自定义命令监听已注册",
                fields = JieliGateDiagnostics.commandFields(
                    stage = "command_dispatch",
                    result = "passed",
                    reasonCode = "device_event_listener_registered",
                    resultCategory = "deviceEvent",
                    connectionState = "rcsp_ready",
                    hasReadySession = true
                )
            )
        )
    }

    /**
     * Clearing the guard after unregistering means a request resent after a restart is treated as
     * new and dispatched again.
     */
    fun stop() {
        if (!registered) return
        rcspEvents.unregisterOnRcspCallback(rcspCallback)
        registered = false
        deferredCommandRetries.clear()
    }

    /**
     * Returns the event unchanged when the command is not a `CustomCmd` or no responder exists, so
     * no reply of any kind is sent.
     */
    private fun withResponse(
        deviceEvent: JieliDeviceEvent,
        device: BluetoothDevice,
        command: CommandBase<*, *>?,
        deferredRequestKey: JieliDeferredCommandRequestKey?
    ): JieliDeviceEvent {
        val customCommand = command as? CustomCmd ?: return deviceEvent
        val responder = rcspResponses ?: return deviceEvent
        // The branches must stay in step with `requiresDeferredResponse`: the same four event
        // types get tokens here and keys in the callback.
        return when (deviceEvent) {
            is JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart -> {
                // No reply now; the token carried by the copied event sends it once the result is
                // known.
                logDelayedResponseRequirement(deviceEvent.logDescription)
                deviceEvent.copy(
                    response = createResponseToken(deferredRequestKey, device, customCommand, deviceEvent)
                )
            }
            is JieliDeviceEvent.DeviceRequestedGrammarCorrectionStart -> {
                logDelayedResponseRequirement(deviceEvent.logDescription)
                deviceEvent.copy(
                    response = createResponseToken(deferredRequestKey, device, customCommand, deviceEvent)
                )
            }
            is JieliDeviceEvent.DeviceRequestedSwitchToRealtimeTranslation -> {
                logDelayedResponseRequirement(deviceEvent.logDescription)
                deviceEvent.copy(
                    response = createResponseToken(deferredRequestKey, device, customCommand, deviceEvent)
                )
            }
            is JieliDeviceEvent.DeviceRequestedSwitchToGrammarCorrection -> {
                logDelayedResponseRequirement(deviceEvent.logDescription)
                deviceEvent.copy(
                    response = createResponseToken(deferredRequestKey, device, customCommand, deviceEvent)
                )
            }
            // These events are acknowledged as soon as they arrive, whatever the business layer
            // later does with them.
            JieliDeviceEvent.DeviceRequestedRealtimeTranslationStop,
            JieliDeviceEvent.DeviceRequestedGrammarCorrectionStop,
            JieliDeviceEvent.DeviceRequestedScenarioPracticeStart,
            JieliDeviceEvent.DeviceRequestedScenarioPracticeStop,
            is JieliDeviceEvent.DeviceBatteryStateChanged,
            is JieliDeviceEvent.DeviceSecretKeyReceived,
            is JieliDeviceEvent.DeviceSerialNumberReceived -> {
                // The received command object itself is sent back with status 0. Its param is left
                // as it arrived.
                customCommand.status = 0
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Jieli,
                        level = AppLogLevel.Info,
                        name = "回复自定义命令请求",
                        message = "已回复杰理自定义命令请求",
                        fields = JieliGateDiagnostics.commandFields(
                            stage = "command_reply",
                            result = "passed",
                            reasonCode = "command_reply_passed",
                            commandType = deviceEvent.commandType,
                            commandName = deviceEvent.logDescription,
                            commandDirection = "reply",
                            payloadLength = 0,
                            payloadEmpty = true,
                            responseResult = "无",
                            deviceAddress = device.address,
                            extra = listOf(AppLogField.string("回包状态", "0"))
                        )
                    )
                )
                responder.sendRcspResponse(device, customCommand)
                deviceEvent
            }
        }
    }

    /**
     * When the token fires, the result is stored in the guard first and then sent. A retry
     * arriving after that is replayed rather than ignored. With a null key, the token only sends.
     */
    private fun createResponseToken(
        key: JieliDeferredCommandRequestKey?,
        device: BluetoothDevice,
        command: CustomCmd,
        event: JieliDeviceEvent
    ): AppRecognitionDeviceResponseSending = JieliDeviceModeResponseToken { result ->
        key?.let { deferredCommandRetries.complete(it, result) }
        sendModeResponse(
            device = device,
            command = command,
            deviceEvent = event,
            result = result
        )
    }

    /**
     * Rewrites the given command in place into a reply: status 0, plus a param holding only the
     * result code. For example, a code of 0x01 sends payload [0x01] and logs "01".
     */
    private fun sendModeResponse(
        device: BluetoothDevice,
        command: CustomCmd,
        deviceEvent: JieliDeviceEvent,
        result: AppRecognitionDeviceResponseResult
    ) {
        // Without a responder nothing is changed or sent, so the token and the replay path do
        // nothing.
        val responder = rcspResponses ?: return
        command.status = 0
        command.param = CustomParam(byteArrayOf(result.code))
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = AppLogLevel.Info,
                name = "触发设备模式回包",
                message = "触发杰理设备模式回包",
                fields = JieliGateDiagnostics.commandFields(
                    stage = "command_reply",
                    result = "passed",
                    reasonCode = "command_reply_passed",
                    commandType = deviceEvent.commandType,
                    commandName = deviceEvent.logDescription,
                    commandDirection = "reply",
                    payloadLength = 1,
                    payloadEmpty = false,
                    deviceAddress = device.address,
                    responseResult = result.code.toHexDescription(),
                    extra = listOf(
                        AppLogField.int("命令SN", command.opCodeSn),
                        AppLogField.string("回包状态", "0")
                    )
                )
            )
        )
        responder.sendRcspResponse(device, command)
    }

    /**
     * Logged as skipped when a retry hits a request that is still pending. The SN recorded comes
     * from the stored key.
     */
    private fun logIgnoredDeferredCommandRetry(
        deviceEvent: JieliDeviceEvent,
        device: BluetoothDevice,
        requestKey: JieliDeferredCommandRequestKey
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = AppLogLevel.Info,
                name = "设备模式重传已忽略",
                message = "杰理设备模式重传仍在处理中，忽略重复业务分发",
                fields = JieliGateDiagnostics.commandFields(
                    stage = "command_dispatch",
                    result = "skipped",
                    reasonCode = "command_response_ignored",
                    resultCategory = "deviceEventRetry",
                    commandType = deviceEvent.commandType,
                    commandName = deviceEvent.logDescription,
                    commandDirection = "receive",
                    payloadLength = requestKey.payload.size,
                    payloadEmpty = requestKey.payload.isEmpty(),
                    deviceAddress = device.address,
                    extra = listOf(AppLogField.int("命令SN", requestKey.commandSn))
                )
            )
        )
    }

    /**
     * Logs a replay from stored state. The actual send follows in `sendModeResponse`, which logs
     * again.
     */
    private fun logReplayedDeferredCommandRetry(
        deviceEvent: JieliDeviceEvent,
        device: BluetoothDevice,
        requestKey: JieliDeferredCommandRequestKey,
        result: AppRecognitionDeviceResponseResult
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = AppLogLevel.Info,
                name = "设备模式重传结果已回放",
                message = "杰理设备模式重传命中已完成结果，不重复分发业务",
                fields = JieliGateDiagnostics.commandFields(
                    stage = "command_reply",
                    result = "passed",
                    reasonCode = "command_reply_passed",
                    resultCategory = "deviceEventRetry",
                    commandType = deviceEvent.commandType,
                    commandName = deviceEvent.logDescription,
                    commandDirection = "reply",
                    payloadLength = 1,
                    payloadEmpty = false,
                    deviceAddress = device.address,
                    responseResult = result.code.toHexDescription(),
                    extra = listOf(AppLogField.int("命令SN", requestKey.commandSn))
                )
            )
        )
    }

    /**
     * Called only from the four deferred branches of `withResponse`. The event has no device
     * address here, so none is logged.
     */
    private fun logDelayedResponseRequirement(eventDescription: String) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Jieli,
                level = AppLogLevel.Info,
                name = "自定义命令需要延迟回包",
                message = "杰理自定义命令需要延迟回包",
                fields = JieliGateDiagnostics.commandFields(
                    stage = "command_reply",
                    result = "passed",
                    reasonCode = "command_reply_requested",
                    resultCategory = "deviceEvent",
                    commandName = eventDescription,
                    commandDirection = "reply",
                    payloadLength = 0,
                    payloadEmpty = true
                )
            )
        )
    }
}

/**
 * True exactly for the four event types that `withResponse` gives a response token. Only these get
 * retry keys in the callback.
 */
internal val JieliDeviceEvent.requiresDeferredResponse: Boolean
    get() = when (this) {
        is JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart,
        is JieliDeviceEvent.DeviceRequestedGrammarCorrectionStart,
        is JieliDeviceEvent.DeviceRequestedSwitchToRealtimeTranslation,
        is JieliDeviceEvent.DeviceRequestedSwitchToGrammarCorrection -> true

        JieliDeviceEvent.DeviceRequestedRealtimeTranslationStop,
        JieliDeviceEvent.DeviceRequestedGrammarCorrectionStop,
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStart,
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStop,
        is JieliDeviceEvent.DeviceBatteryStateChanged,
        is JieliDeviceEvent.DeviceSecretKeyReceived,
        is JieliDeviceEvent.DeviceSerialNumberReceived -> false
    }

/**
 * Joins each byte's two-digit hex form with spaces, so bytes 0x0A and 0xFF give "0A FF".
 */
private fun ByteArray.toHexDescription(): String =
    joinToString(" ") { it.toHexDescription() }

/**
 * Masking with 0xFF turns a negative byte such as -1 into 255 before formatting, giving "FF"
 * rather than "-1". Padding makes 5 read "05".
 */
internal fun Byte.toHexDescription(): String =
    toInt()
        .and(0xFF)
        .toString(radix = 16)
        .uppercase()
        .padStart(length = 2, padChar = '0')

/**
 * Gives each event a fixed snake_case identifier for the `commandType` log field. The `when` is
 * exhaustive, so adding an event type requires a new entry.
 */
val JieliDeviceEvent.commandType: String
    get() = when (this) {
        is JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart -> "realtime_translation_start"
        JieliDeviceEvent.DeviceRequestedRealtimeTranslationStop -> "realtime_translation_stop"
        is JieliDeviceEvent.DeviceRequestedGrammarCorrectionStart -> "grammar_correction_start"
        JieliDeviceEvent.DeviceRequestedGrammarCorrectionStop -> "grammar_correction_stop"
        is JieliDeviceEvent.DeviceRequestedSwitchToRealtimeTranslation -> "switch_to_realtime_translation"
        is JieliDeviceEvent.DeviceRequestedSwitchToGrammarCorrection -> "switch_to_grammar_correction"
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStart -> "scenario_practice_start"
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStop -> "scenario_practice_stop"
        is JieliDeviceEvent.DeviceBatteryStateChanged -> "battery_state"
        is JieliDeviceEvent.DeviceSecretKeyReceived -> "device_secret"
        is JieliDeviceEvent.DeviceSerialNumberReceived -> "device_serial_number"
    }
