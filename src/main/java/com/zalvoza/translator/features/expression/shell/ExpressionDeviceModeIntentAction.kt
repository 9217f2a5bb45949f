/*
 * The mode to select and the start to run after an intent.
 */
package com.zalvoza.translator.features.expression.shell

data class ExpressionDeviceModeIntentAction(
    val selectedMode: ExpressionMode,
    val startTargetRecognition: suspend () -> Boolean = { true },
)
