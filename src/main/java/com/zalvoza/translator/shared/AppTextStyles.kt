/*
 * Holds the app's shared named text styles, from 20.sp titles down to 10.sp mini labels, with
 * several weights at most sizes. Each style gets its line height from AppTextStyle, at 1.5 times
 * its size.
 */
package com.zalvoza.translator.shared

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object AppTextStyles {
    val titleLarge = AppTextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    val titleMedium = AppTextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    /**
     * Same size as titleMedium, but one weight lighter.
     */
    val pageHeaderTitle = AppTextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium)
    val bodyLarge = AppTextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal)
    val bodyLargeMedium = AppTextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium)
    val bodyLargeSemibold = AppTextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    val bodyLargeBold = AppTextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
    val body = AppTextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal)
    val bodyMedium = AppTextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
    val bodySemibold = AppTextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    val caption = AppTextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal)
    val captionMedium = AppTextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
    val miniSemibold = AppTextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    /**
     * The only style here that sets a font family; it keeps the normal weight, and at 11.sp its
     * line height comes to 16.5.sp.
     */
    val debugMono = AppTextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace)
}
