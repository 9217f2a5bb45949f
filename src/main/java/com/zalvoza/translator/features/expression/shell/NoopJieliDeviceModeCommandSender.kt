/*
 * Satisfies JieliDeviceModeCommandSending by discarding every mode command.
 */
package com.zalvoza.translator.features.expression.shell

internal object NoopJieliDeviceModeCommandSender : JieliDeviceModeCommandSending {
    override fun sendModeCommand(
        intent: ExpressionDeviceModeIntent,
    ) = Unit
}
