/*
 * Pairs an exit target and running mode with a callback to run once exit is confirmed.
 */
package com.zalvoza.translator.features.expression.shell

data class ExpressionExitRequest(
    val target: ExpressionExitTarget,
    val runningMode: ExpressionMode,
    val onConfirmed: () -> Unit,
)
