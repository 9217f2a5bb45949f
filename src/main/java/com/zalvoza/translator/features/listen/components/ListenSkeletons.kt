package com.zalvoza.translator.features.listen.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.features.listen.styling.ListenColors
import com.zalvoza.translator.features.listen.styling.ListenMetrics
import com.zalvoza.translator.shared.AppSkeletonBlock

/** Placeholder grid shown while the first album page loads; same columns and insets as ListenAlbumGrid. */
@Composable
fun ListenGridSkeleton(bottomPadding: Dp, modifier: Modifier = Modifier, rows: Int = 3) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(
                start = ListenMetrics.gridHorizontalPadding,
                end = ListenMetrics.gridHorizontalPadding,
                bottom = bottomPadding,
            ),
        verticalArrangement = Arrangement.spacedBy(ListenMetrics.gridSpacing),
    ) {
        repeat(rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(ListenMetrics.gridSpacing)) {
                repeat(3) {
                    Column(Modifier.weight(1f)) {
                        Spacer(
                            Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(ListenMetrics.coverCornerRadius))
                                .background(ListenColors.skeleton),
                        )
                        AppSkeletonBlock(
                            height = 14.dp,
                            modifier = Modifier.padding(top = ListenMetrics.cardTitleTopPadding),
                            color = ListenColors.skeleton,
                        )
                    }
                }
            }
        }
    }
}

/** Placeholder rows shown while an album's tracks load; same row layout as the detail track list. */
@Composable
fun ListenTrackListSkeleton(bottomPadding: Dp, modifier: Modifier = Modifier, rows: Int = 6) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(
                start = ListenMetrics.detailHorizontalPadding,
                end = ListenMetrics.detailHorizontalPadding,
                bottom = bottomPadding,
            ),
    ) {
        repeat(rows) {
            Row(
                modifier = Modifier.padding(vertical = ListenMetrics.detailTrackVerticalPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(
                    Modifier
                        .size(ListenMetrics.detailTrackIconSize)
                        .clip(CircleShape)
                        .background(ListenColors.skeleton),
                )
                Spacer(Modifier.width(ListenMetrics.detailTrackTextSpacing))
                AppSkeletonBlock(height = 16.dp, modifier = Modifier.weight(1f), color = ListenColors.skeleton)
            }
        }
    }
}
