/*
 * Gathers the learning report's colours, font families and text styles in one file-private object,
 * so only code in this file can use them. The heading and number styles copy shared app text
 * styles, keep their other settings, and swap in the report fonts.
 */
package com.zalvoza.translator.features.learningreport

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zalvoza.translator.R
import com.zalvoza.translator.shared.AppTextStyles

private object ReportStyle {
    val green = Color(0xFF76CC3A)
    val yellow = Color(0xFFF8D524)
    val blue = Color(0xFF69BFE9)
    val orange = Color(0xFFFF9F3E)
    val panel = Color(0xFFE1FAC0)

    val titleFont = FontFamily(
        Font(
            resId = R.font.ye_font_ao_ye_hei,
            weight = FontWeight.Normal,
        ),
    )
    val heroFont = FontFamily(
        Font(
            resId = R.font.douyin_sans_bold,
            weight = FontWeight.Bold,
        ),
    )
    /**
     * Both faces are italic and differ only in weight. Compose matches the requested weight, so
     * ExtraBold picks the extra-bold resource and Bold picks the bold one.
     */
    val numberFont = FontFamily(
        Font(
            resId = R.font.report_inter_bold_italic,
            weight = FontWeight.Bold,
            style = FontStyle.Italic,
        ),
        Font(
            resId = R.font.report_inter_extra_bold_italic,
            weight = FontWeight.ExtraBold,
            style = FontStyle.Italic,
        ),
    )
    /**
     * Font size comes from bodyMedium. Only the family, weight and line height are replaced.
     */
    val heading: TextStyle = AppTextStyles.bodyMedium.textStyle.copy(
        fontFamily = titleFont,
        fontWeight = FontWeight.Normal,
        lineHeight = 22.sp,
    )
    val number: TextStyle = AppTextStyles.bodyLargeSemibold.textStyle.copy(
        fontFamily = numberFont,
        fontWeight = FontWeight.ExtraBold,
        fontStyle = FontStyle.Italic,
    )

    /**
     * With the defaults this gives 14sp ExtraBold italic. Passing FontWeight.Bold selects the bold
     * face of numberFont.
     */
    fun numberSpan(
        size: Float = 14f,
        weight: FontWeight = FontWeight.ExtraBold,
    ) = SpanStyle(
        fontFamily = numberFont,
        fontSize = size.sp,
        fontWeight = weight,
        fontStyle = FontStyle.Italic,
    )
}
