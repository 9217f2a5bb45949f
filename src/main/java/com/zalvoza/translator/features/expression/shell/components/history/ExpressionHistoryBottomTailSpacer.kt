/*
 * Adds a fixed-height gap of expressionHistoryBottomTailHeight as an item at the end of a lazy
 * list.
 */
package com.zalvoza.translator.features.expression.shell.components.history

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ExpressionHistoryBottomTailSpacer() {
    Spacer(modifier = Modifier.height(expressionHistoryBottomTailHeight))
}
