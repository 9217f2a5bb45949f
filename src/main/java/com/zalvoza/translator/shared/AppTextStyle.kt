/*
 * Bundles a font size, weight and optional family into a Compose TextStyle, with the line height
 * set to 1.5 times the font size.
 */
package com.zalvoza.translator.shared

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

data class AppTextStyle(
    val fontSize: TextUnit,
    val fontWeight: FontWeight = FontWeight.Normal,
    val fontFamily: FontFamily? = null
) {
    /**
     * For example, 16.sp gives a line height of 24.sp.
     */
    val lineHeight: TextUnit = (fontSize.value * LINE_HEIGHT_MULTIPLIER).sp

    val textStyle: TextStyle = TextStyle(
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        lineHeight = lineHeight
    )

    companion object {
        private const val LINE_HEIGHT_MULTIPLIER = 1.5f
    }
}
