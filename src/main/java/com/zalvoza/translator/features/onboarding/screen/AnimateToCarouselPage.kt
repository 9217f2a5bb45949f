/*
 * Scrolls the pager to the given page with animation, suspending until the scroll finishes.
 */
package com.zalvoza.translator.features.onboarding.screen

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToCarouselPage(pagerState: PagerState, pageIndex: Int) =
    pagerState.animateScrollToPage(pageIndex)
