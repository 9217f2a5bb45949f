/*
 * Display-ready history list: one row per segment in session order, plus the current word
 * selection.
 */
package com.zalvoza.translator.features.expression.translation.screen

import com.zalvoza.translator.features.expression.foundation.selection.ExpressionWordSelection

data class TranslationHistoryProjection(
    val rows: List<TranslationHistoryRowPresentation>,
    val selectedWordSelection: ExpressionWordSelection?
) {
    companion object {
        /**
         * Starting value with no rows and no selection.
         */
        val empty = TranslationHistoryProjection(
            rows = emptyList(),
            selectedWordSelection = null
        )
    }
}
