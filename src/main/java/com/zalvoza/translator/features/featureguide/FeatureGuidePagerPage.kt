package com.zalvoza.translator.features.featureguide

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

// Page content for the feature guide pager; entry bounds are shifted into the pager's coordinates.
internal fun featureGuidePagerPage(
    entryBounds: Map<FeatureGuidePage, Rect>,
    scale: Float,
    pagerState: PagerState,
    onEnterFeature: (FeatureGuidePage) -> Unit,
    origin: MutableState<Offset>,
): @Composable PagerScope.(page: Int) -> Unit = { page ->
    val guidePage = FeatureGuidePage.entries[page]
    val bounds = entryBounds.getValue(guidePage).translate(-origin.value)
    FeatureGuidePageContent(
        page = guidePage,
        rect = bounds,
        scale = scale,
        enabled = !pagerState.isScrollInProgress,
        onClick = { onEnterFeature(guidePage) },
    )
}
