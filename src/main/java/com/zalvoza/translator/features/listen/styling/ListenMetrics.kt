package com.zalvoza.translator.features.listen.styling

import androidx.compose.ui.unit.dp

/**
 * Listen slice layout metrics.
 */
internal object ListenMetrics {
    // Banner heights and the home sheet offset.
    val homeBannerHeight = 221.dp
    /**
     * Smaller than homeBannerHeight, so the sheet overlaps the banner: 221 − 192 = 29.dp.
     */
    val homeSheetTop = 192.dp
    val detailBannerHeight = 263.dp

    // Category grid.
    val sheetCornerRadius = 16.dp
    val gridHorizontalPadding = 24.dp
    val gridSpacing = 16.dp
    val coverCornerRadius = 12.dp
    val cardTitleTopPadding = 8.dp
    val cardTagTopPadding = 2.dp
    val cardTagHorizontalPadding = 6.dp
    val cardTagVerticalPadding = 2.dp
    val cardTagSpacing = 4.dp

    /** Pull the next page when this many items remain beyond the last visible one. */
    val loadMorePrefetchRemainingItemCount = 6

    /** Horizontal inset of the filter row. */
    val filterRowHorizontalPadding = 24.dp

    // Filter row and its action button.
    val filterRowTopPadding = 16.dp
    val filterActionIconSize = 12.dp
    val filterActionHorizontalPadding = 8.dp
    val filterActionVerticalPadding = 4.dp
    val filterActionIconGap = 4.dp

    // Pull area.
    val pullAreaRestingHeight = 16.dp
    /**
     * Grows from pullAreaRestingHeight (16.dp) to this height, a 28.dp difference.
     */
    val pullAreaHeight = 44.dp
    val pullAreaSpinnerSize = 16.dp
    val pullAreaSpinnerGap = 6.dp

    // Chips.
    val chipHeight = 26.dp

    val chipHorizontalPadding = 10.dp
    val chipSpacing = 8.dp

    // Mini player bar.
    val playerBarHorizontalPadding = 16.dp
    /**
     * A 48.dp thumb leaves (64 − 48) / 2 = 8.dp above and below, equal to playerBarLeadingPadding.
     */
    val playerBarHeight = 64.dp
    val playerBarBottomGap = 16.dp
    val playerBarLeadingPadding = 8.dp
    val playerBarTrailingPadding = 12.dp
    val playerBarGap = 16.dp
    val playerThumbSize = 48.dp
    val playerTitleLeadingGap = 6.dp
    val playerTitleFadeWidth = 16.dp

    // Playback mode and play/pause controls.
    val playerModeIconSize = 16.dp
    val playerModeButtonSize = 24.dp
    val playerPlayButtonSize = 28.dp
    val playerPlayGlyphSize = 10.dp
    /**
     * On a 28.dp button, this inset on each side leaves 28 − 2 × 2.33 = 23.34.dp across.
     */
    val playerPlayRingInset = 2.33.dp
    val playerPlayRingStrokeWidth = 1.5.dp
    /**
     * Can be const only because it is a Float; the Dp values here cannot be const.
     */
    const val playerBarShadowAlpha = 0.1f
    val playerBarShadowSpread = 36.dp
    val playerBarShadowOffsetY = 2.dp

    // Detail banner content.
    val detailPlayAllButtonSize = 40.dp
    val detailPlayAllTopPadding = 25.dp
    val detailPlayAllBottomPadding = 16.dp
    val detailTitleDescriptionGap = 4.dp
    val detailDescriptionBottomPadding = 22.dp
    val detailHorizontalPadding = 24.dp

    // Detail list rows.
    val trackRowHeight = 48.dp
    /** 24.dp icon plus 12.dp above and below gives the 48.dp trackRowHeight. */
    val detailTrackVerticalPadding = 12.dp
    val detailTrackIconSize = 24.dp
    val detailTrackPlayIconSize = 12.dp
    val detailTrackTextSpacing = 12.dp

    // Empty states.
    val emptyStateIllustrationSize = 160.dp
    val emptyStateMessageGap = 8.dp
    val emptyStateActionGap = 16.dp
}
