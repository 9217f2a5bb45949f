/*
 * Wraps a response callback so that a recognition device response goes out at most once per token
 * instance. The first call sets didSend, logs the reply and invokes send. Each later call logs a
 * throttled warning and returns without sending. Both logs record the result code in hex and a
 * fixed payload length of 1.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.jieli.JieliGateDiagnostics
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseResult
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseSending
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger

/** Sends a device mode response once; later calls are logged and ignored. */
internal class JieliDeviceModeResponseToken(
    private val send: (AppRecognitionDeviceResponseResult) -> Unit,
) : AppRecognitionDeviceResponseSending {
    /**
     * Becomes true on the first send and is never reset, so each response needs a fresh token.
     */
    private var didSend = false

    override fun sendRecognitionDeviceResponse(result: AppRecognitionDeviceResponseResult) {
        // Duplicate warnings are throttled per result code with a 1_000L window. Repeats of the
        // same code are collapsed, while different codes are logged separately.
        if (didSend) {
            AppLogger.shared.log(
                AppLogEvent(
                    AppLogDomain.Jieli,
                    AppLogLevel.Warning,
                    "重复设备模式回包已忽略",
                    "重复杰理设备模式回包已忽略",
                    JieliGateDiagnostics.commandFields(
                        "command_reply",
                        "skipped",
                        "command_response_ignored",
                        commandDirection = "reply",
                        payloadLength = 1,
                        payloadEmpty = false,
                        responseResult = result.code.toHexDescription(),
                    ),
                    AppLogThrottle.PerKey("jieli.mode.response.duplicate.${result.code.toHexDescription()}", 1_000L),
                ),
            )
            return
        }

        // Set before logging and before send, so a call made again from inside send is treated as
        // a duplicate.
        didSend = true
        AppLogger.shared.log(
            AppLogEvent(
                AppLogDomain.Jieli,
                AppLogLevel.Info,
                "设备模式回包已触发",
                "杰理设备模式回包已触发",
                JieliGateDiagnostics.commandFields(
                    "command_reply",
                    "passed",
                    "command_reply_passed",
                    commandDirection = "reply",
                    payloadLength = 1,
                    payloadEmpty = false,
                    responseResult = result.code.toHexDescription(),
                ),
            ),
        )
        // The result is passed to the callback unchanged.
        send(result)
    }
}
