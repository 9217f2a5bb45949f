/*
 * Holds fixed expression-shell layout sizes, here the 200 dp empty-state illustration size.
 */
package com.zalvoza.translator.features.expression.shell.styling

import androidx.compose.ui.unit.dp

object ExpressionMetrics {
    val emptyStateIllustrationSize = 200.dp
}
