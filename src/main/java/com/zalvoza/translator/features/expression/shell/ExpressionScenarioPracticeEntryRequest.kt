/*
 * Wraps the mode from which scenario practice is entered and exposes that mode's title through two
 * properties.
 */
package com.zalvoza.translator.features.expression.shell

internal data class ExpressionScenarioPracticeEntryRequest(
    val mode: ExpressionMode
) {
    val modeTitle: String
        get() = when (mode) {
            ExpressionMode.Translation -> "实时翻译"
            ExpressionMode.Correction -> "语法纠错"
        }

    /**
     * For both modes this returns the same text as modeTitle and ExpressionMode.title.
     */
    val modeName: String
        get() = when (mode) {
            ExpressionMode.Translation -> "实时翻译"
            ExpressionMode.Correction -> "语法纠错"
        }
}
