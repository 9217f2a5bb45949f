/*
 * Contract for sending an expression device-mode intent as a command.
 */
package com.zalvoza.translator.features.expression.shell

interface JieliDeviceModeCommandSending {
    fun sendModeCommand(intent: ExpressionDeviceModeIntent)
}
