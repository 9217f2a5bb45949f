/*
 * Pairs a source and target mode and builds the switch-confirmation prompt from both titles.
 */
package com.zalvoza.translator.features.expression.shell

data class ExpressionModeSwitchRequest(
    val sourceMode: ExpressionMode,
    val targetMode: ExpressionMode
) {
    val message: String
        get() = "${sourceMode.title}中，切换模式会重新开始收音，是否要切换至${targetMode.title}？"
}
