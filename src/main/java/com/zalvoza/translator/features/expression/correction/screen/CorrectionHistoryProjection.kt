/*
 * Holds the history list ready to draw, with rows in segment order and the current word selection,
 * plus a shared empty value.
 */
package com.zalvoza.translator.features.expression.correction.screen

import com.zalvoza.translator.features.expression.foundation.selection.ExpressionWordSelection

data class CorrectionHistoryProjection(
    val rows: List<CorrectionHistoryRowPresentation>,
    val selectedWordSelection: ExpressionWordSelection?,
) {
    companion object {
        /**
         * Has no rows and no selection.
         */
        val empty: CorrectionHistoryProjection =
            CorrectionHistoryProjection(
                rows = emptyList(),
                selectedWordSelection = null,
            )
    }
}
