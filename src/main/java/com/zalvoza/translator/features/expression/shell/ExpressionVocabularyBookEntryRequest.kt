/*
 * Wraps an expression mode and maps it to fixed display labels.
 */
package com.zalvoza.translator.features.expression.shell

internal data class ExpressionVocabularyBookEntryRequest(val mode: ExpressionMode) {
    val modeTitle: String
        get() = when (mode) {
            ExpressionMode.Translation -> "实时翻译"
            ExpressionMode.Correction -> "语法纠错"
        }

    /**
     * Gives the same text as modeTitle for both modes.
     */
    val modeName: String
        get() = when (mode) {
            ExpressionMode.Translation -> "实时翻译"
            ExpressionMode.Correction -> "语法纠错"
        }
}
