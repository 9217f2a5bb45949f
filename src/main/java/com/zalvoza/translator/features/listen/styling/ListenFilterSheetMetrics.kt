/*
 * Fixed dp spacing and sizes for the filter sheet; its chipHeight of 34.dp differs from
 * ListenMetrics.chipHeight 26.dp.
 */
package com.zalvoza.translator.features.listen.styling

import androidx.compose.ui.unit.dp

internal object ListenFilterSheetMetrics {
    val horizontalPadding = 16.dp
    val topPadding = 16.dp
    val bottomPadding = 16.dp
    val sectionSpacing = 12.dp
    val itemSpacing = 8.dp
    val chipSpacing = 10.dp
    val chipHeight = 34.dp
    val confirmButtonHeight = 48.dp
}
