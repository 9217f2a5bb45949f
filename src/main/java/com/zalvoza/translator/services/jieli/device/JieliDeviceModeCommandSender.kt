/*
 * Turns mode intents, recognition commands and key or serial requests into byte payloads through
 * JieliDeviceModeCommandCodec, then sends them to the current device as RCSP custom commands that
 * expect no reply. All four public entry points go through one private sendPayload. It reads the
 * controller's usingDevice once and logs a prepare event. It then drops the command if the device
 * is missing or the payload is empty, and otherwise builds the command and sends it. Send failures
 * are only logged from the SDK callback, and nothing is retried or reported back to the caller.
 */
package com.zalvoza.translator.services.jieli.device

import android.bluetooth.BluetoothDevice

import com.zalvoza.translator.features.expression.shell.ExpressionDeviceModeIntent
import com.zalvoza.translator.features.expression.shell.JieliDeviceModeCommandSending
import com.zalvoza.translator.services.jieli.JieliGateDiagnostics
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceCommand
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceCommandSending
import com.zalvoza.translator.services.secrets.AISecretsDeviceKeyRequestSending
import com.zalvoza.translator.services.secrets.DeviceSerialNumberRequestSending
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback
import com.jieli.bluetooth.utils.CommandBuilder

/** Sends device mode, recognition and key/serial requests to the JieLi device as RCSP custom commands. */
class JieliDeviceModeCommandSender(
    private val sdkManager: JieliSdkManaging,
) : JieliDeviceModeCommandSending,
    AppRecognitionDeviceCommandSending,
    AISecretsDeviceKeyRequestSending,
    DeviceSerialNumberRequestSending {
    /**
     * The intent's string form is only a log label for the command_type field.
     * It is never part of the payload.
     */
    override fun sendModeCommand(intent: ExpressionDeviceModeIntent) {
        sendPayload(JieliDeviceModeCommandCodec.payload(intent), intent.toString())
    }

    /**
     * The command's rawValue is only the command_type log label; the bytes come from the codec
     * overload for recognition commands.
     */
    override fun sendRecognitionDeviceCommand(command: AppRecognitionDeviceCommand) {
        sendPayload(JieliDeviceModeCommandCodec.payload(command), command.rawValue)
    }

    /**
     * These requests take no caller input, so a fixed string labels them in the logs.
     */
    override fun requestDeviceSecretKey() {
        sendPayload(JieliDeviceModeCommandCodec.deviceSecretRequestPayload(), "deviceSecretRequest")
    }

    override fun requestDeviceSerialNumber() {
        sendPayload(JieliDeviceModeCommandCodec.deviceSerialNumberRequestPayload(), "deviceSerialNumberRequest")
    }

    /**
     * The intent parameter is only the command_type log label and is never sent. The method
     * returns Unit in every case, so callers cannot tell whether the command was sent, skipped or
     * failed.
     */
    private fun sendPayload(
        payload: ByteArray,
        intent: String,
    ) {
        // Read once so the same snapshot drives the logs, the guards and the send. A null value
        // means there is no RCSP session and blocks sending.
        val device = sdkManager.controller.usingDevice
        // Logged before any check, so every call leaves a prepare record even when it is skipped
        // later. The session and connection states here come from whether the device is null and
        // nothing else.
        AppLogger.shared.log(
            AppLogEvent(
                AppLogDomain.Jieli,
                AppLogLevel.Info,
                "设备命令准备",
                "杰理设备命令准备下发",
                JieliGateDiagnostics.commandFields(
                    "command_prepare",
                    "passed",
                    "command_prepare_passed",
                    trigger = "deviceCommandSender",
                    commandType = intent,
                    commandDirection = "send",
                    payloadLength = payload.size,
                    payloadEmpty = payload.isEmpty(),
                    sessionState = if (device == null) "missing" else "rcsp_ready",
                    connectionState = if (device == null) "not_ready" else "rcsp_ready",
                    hasReadySession = device != null,
                    deviceAddress = device?.address,
                ),
            ),
        )
        // With no device, a warning with blocked stage prepare is logged and the command is
        // dropped, not queued.
        if (device == null) {
            AppLogger.shared.log(
                AppLogEvent(
                    AppLogDomain.Jieli,
                    AppLogLevel.Warning,
                    "设备命令发送器不可用",
                    "杰理设备命令发送器不可用",
                    JieliGateDiagnostics.commandFields(
                        "command_prepare",
                        "skipped",
                        "command_skipped_no_session",
                        resultCategory = "command_blocked_prepare",
                        trigger = "deviceCommandSender",
                        commandType = intent,
                        commandDirection = "send",
                        payloadLength = payload.size,
                        payloadEmpty = payload.isEmpty(),
                        sessionState = "missing",
                        connectionState = "not_ready",
                        hasReadySession = false,
                        blockedStage = "prepare",
                    ),
                ),
            )
            return
        }
        // Checked after the device, so a call that has no device and an empty payload logs only
        // the missing-session warning.
        if (payload.isEmpty()) {
            AppLogger.shared.log(
                AppLogEvent(
                    AppLogDomain.Jieli,
                    AppLogLevel.Warning,
                    "设备命令载荷为空",
                    "杰理设备命令载荷为空",
                    JieliGateDiagnostics.commandFields(
                        "command_prepare",
                        "skipped",
                        "command_skipped_invalid_payload",
                        resultCategory = "command_blocked_prepare",
                        trigger = "deviceCommandSender",
                        commandType = intent,
                        commandDirection = "send",
                        payloadLength = payload.size,
                        payloadEmpty = true,
                        sessionState = "rcsp_ready",
                        connectionState = "rcsp_ready",
                        hasReadySession = true,
                        deviceAddress = device.address,
                        blockedStage = "prepare",
                    ),
                ),
            )
            return
        }

        // Built without response, so no reply is expected from the device and onCommandResponse
        // below does nothing.
        val command = CommandBuilder.buildCustomCmdWithoutResponse(payload)
        // Logged as requested before the SDK call. Success is never confirmed afterwards; only
        // failure is reported, through onErrCode.
        AppLogger.shared.log(
            AppLogEvent(
                AppLogDomain.Jieli,
                AppLogLevel.Info,
                "设备命令已发送",
                "杰理设备命令已发送",
                JieliGateDiagnostics.commandFields(
                    "command_send",
                    "passed",
                    "command_send_requested",
                    trigger = "deviceCommandSender",
                    commandType = intent,
                    commandDirection = "send",
                    payloadLength = payload.size,
                    payloadEmpty = false,
                    sessionState = "rcsp_ready",
                    connectionState = "rcsp_ready",
                    hasReadySession = true,
                    deviceAddress = device.address,
                ),
            ),
        )
        sdkManager.rcspOp.sendRcspCommand(
            device,
            command,
            object : RcspCommandCallback {
                // The device parameter here shadows the outer one, so the session fields in this
                // log reflect what the SDK passes back, which may be null. A missing error code is
                // logged as 无.
                override fun onErrCode(
                    device: BluetoothDevice?,
                    baseError: BaseError?,
                ) {
                    AppLogger.shared.log(
                        AppLogEvent(
                            AppLogDomain.Jieli,
                            AppLogLevel.Error,
                            "设备命令发送失败",
                            "杰理设备命令发送失败",
                            JieliGateDiagnostics.commandFields(
                                "command_send",
                                "failed",
                                "command_send_failed",
                                resultCategory = "command_failed_send",
                                trigger = "deviceCommandSender",
                                commandType = intent,
                                commandDirection = "send",
                                payloadLength = payload.size,
                                payloadEmpty = false,
                                sessionState = if (device == null) "missing" else "rcsp_ready",
                                connectionState = if (device == null) "not_ready" else "rcsp_ready",
                                hasReadySession = device != null,
                                deviceAddress = device?.address,
                                blockedStage = "send",
                                extra = listOf(
                                    AppLogField.string("错误码", baseError?.code?.toString() ?: "无"),
                                    AppLogField.errorDetail(baseError?.message),
                                ),
                            ),
                        ),
                    )
                }

                // Responses are ignored because the command was built without response.
                override fun onCommandResponse(
                    device: BluetoothDevice?,
                    responseCommand: CommandBase<*, *>?,
                ) = Unit
            },
        )
    }
}
