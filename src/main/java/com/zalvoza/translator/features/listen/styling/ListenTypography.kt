/*
 * Maps each text role on the listen screens to an AppTextStyle. Most roles reuse an entry from the
 * shared AppTextStyles, and several roles point at the same entry, such as caption. The album tag
 * gets its own 10 sp medium style, and both banner styles are built by bannerText.
 */
package com.zalvoza.translator.features.listen.styling

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.zalvoza.translator.shared.AppTextStyle
import com.zalvoza.translator.shared.AppTextStyles

object ListenTypography {
    val bannerTitle = bannerText(32.sp)
    val bannerSubtitle = bannerText(14.sp)
    val filterLabel = AppTextStyles.bodyMedium
    val filterAction = AppTextStyles.caption
    val chip = AppTextStyles.captionMedium
    val albumTitle = AppTextStyles.body
    val albumTag = AppTextStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium)
    val detailTitle = AppTextStyles.pageHeaderTitle
    val detailDescription = AppTextStyles.caption
    val playAllTitle = AppTextStyles.bodyLargeSemibold
    val trackCount = AppTextStyles.caption
    val trackTitle = AppTextStyles.bodyLarge
    val playerTitle = AppTextStyles.bodyMedium
    val sheetTitle = AppTextStyles.bodyLargeSemibold
    val loadingMore = AppTextStyles.caption

    /**
     * The two banner styles differ only in size, 32 sp and 14 sp, and both use the bold font from
     * ListenFonts.
     */
    private fun bannerText(fontSize: TextUnit): AppTextStyle {
        return AppTextStyle(fontSize = fontSize, fontFamily = ListenFonts.douyinSansBold)
    }
}
