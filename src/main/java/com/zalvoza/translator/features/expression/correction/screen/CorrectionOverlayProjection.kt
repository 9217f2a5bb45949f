/*
 * Wraps only the current word selection, with no row or control data.
 */
package com.zalvoza.translator.features.expression.correction.screen

import com.zalvoza.translator.features.expression.foundation.selection.ExpressionWordSelection

data class CorrectionOverlayProjection(
    val selectedWordSelection: ExpressionWordSelection?,
)
