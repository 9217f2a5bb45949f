/*
 * Fixed sizes, spacings, an opacity and text styles for the history card, kept in one object so
 * every layout value for the card is defined in one place.
 */
package com.zalvoza.translator.features.expression.shell.styling

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.AppTextStyle
import com.zalvoza.translator.shared.AppTextStyles

object HistoryCardStyle {
    val cardPadding: Dp = 12.dp
    val contentSpacing: Dp = 4.dp
    val textContentSpacing: Dp = 4.dp
    val headerControlsSpacing: Dp = 8.dp
    val tagHorizontalPadding: Dp = 8.dp
    val tagHeight: Dp = 24.dp
    val tagCornerRadius: Dp = 4.dp
    val playIconFrame: Dp = 20.dp
    val playIconGlyphSize: Dp = 10.dp
    val tagIconSize: Dp = 10.dp
    val statusRowSpacing: Dp = 4.dp
    val statusRowHeight: Dp = 21.dp
    val statusSpinnerSize: Dp = 16.dp
    val statusSpinnerLineWidth: Dp = 2.dp
    /**
     * A 0 to 1 fraction for the play icon's background when it is disabled; this can be const
     * because Float is a primitive, which the Dp values are not.
     */
    const val playIconDisabledBackgroundOpacity: Float = 0.4f
    val tagTextStyle: AppTextStyle = AppTextStyles.captionMedium
    val timestampTextStyle: AppTextStyle = AppTextStyles.caption
    val sourceTextStyle: AppTextStyle = AppTextStyles.body
    val resultTextStyle: AppTextStyle = AppTextStyles.body
    val statusTextStyle: AppTextStyle = AppTextStyles.body
}
