/*
 * Hands a reply to the SDK's RCSP operation and watches only for errors. A response to the reply
 * is ignored. An error code becomes one Error-level event in the Jieli log domain, built from the
 * command-reply stage, the failed result, the reply direction, the device address and the SDK's
 * code and message. Nothing is retried or reported back to the caller.
 */
package com.zalvoza.translator.services.jieli.device

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.command.custom.CustomCmd
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback
import com.zalvoza.translator.services.jieli.JieliGateDiagnostics
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * Sends the reply to a device's custom command back through the SDK's RCSP operations. A failed
 * send is only logged; the device repeats a request it gets no reply to.
 */
class JieliSdkRcspResponseSender(
    private val sdkManager: JieliSdkManaging,
) : JieliRcspResponseSending {
    /**
     * Returns as soon as the command is handed to rcspOp, so the caller never learns whether the
     * send worked. The outcome only arrives later on the callback.
     */
    override fun sendRcspResponse(
        device: BluetoothDevice,
        command: CustomCmd,
    ) {
        sdkManager.rcspOp.sendRcspCommand(
            device,
            command,
            object : RcspCommandCallback {
                // A successful reply leaves no trace, not even a log line.
                override fun onCommandResponse(
                    device: BluetoothDevice?,
                    responseCommand: CommandBase<*, *>?,
                ) = Unit

                // Either argument may be null. A missing device leaves the address field null. A
                // missing error logs "无" as the code and passes a null message to errorDetail.
                override fun onErrCode(
                    device: BluetoothDevice?,
                    baseError: BaseError?,
                ) {
                    // The event is built with commandFields like other command-stage events, and
                    // commandDirection "reply" sets these apart.
                    AppLogger.shared.log(
                        AppLogEvent(
                            domain = AppLogDomain.Jieli,
                            level = AppLogLevel.Error,
                            name = "设备命令回包失败",
                            message = "杰理设备命令回包发送失败",
                            fields = JieliGateDiagnostics.commandFields(
                                stage = JieliGateDiagnostics.STAGE_COMMAND_REPLY,
                                result = JieliGateDiagnostics.RESULT_FAILED,
                                reasonCode = JieliGateDiagnostics.COMMAND_REPLY_FAILED,
                                commandDirection = "reply",
                                deviceAddress = device?.address,
                                extra = listOf(
                                    AppLogField.string("错误码", baseError?.code?.toString() ?: "无"),
                                    AppLogField.errorDetail(baseError?.message),
                                ),
                            ),
                        ),
                    )
                }
            },
        )
    }
}
