/*
 * Draws the supplied empty-state content unchanged inside a lazy grid item.
 */
package com.zalvoza.translator.shared.refresh

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyGridItemScope.AppGridEmptyItem(
    emptyContent: @Composable () -> Unit
) {
    emptyContent()
}
