/*
 * Shows albums in a three-column scrolling grid and asks for the next page as the user nears the
 * end. ListenAlbumGrid watches the caller-owned gridState, passes the last visible index and the
 * total item count to shouldPrefetchNextPage, and an effect calls onLoadMore when that check
 * passes, hasMore is true and no load is running. While isLoadingMore is true, a full-width
 * loading row is added after the cards. The caller must set isLoadingMore and hasMore as each page
 * starts and ends, because those flags are what stop repeated requests.
 */
package com.zalvoza.translator.features.listen.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.features.listen.ListenAlbum
import com.zalvoza.translator.features.listen.styling.ListenColors
import com.zalvoza.translator.features.listen.styling.ListenMetrics
import com.zalvoza.translator.features.listen.styling.ListenTypography
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appPlainClickable

// True once the last visible item is within remainingItemCount of the end of a non-empty list.
fun shouldPrefetchNextPage(
    lastVisibleItemIndex: Int?,
    totalItemCount: Int,
    remainingItemCount: Int = ListenMetrics.loadMorePrefetchRemainingItemCount
): Boolean {
    // An empty or not-yet-measured grid never asks for more, even if a last index were given.
    if (totalItemCount <= 0) return false
    // Null means no item is visible. For example, with 30 items and a remainingItemCount of 6,
    // index 24 passes (24 >= 24) but index 23 does not.
    return lastVisibleItemIndex != null && lastVisibleItemIndex >= totalItemCount - remainingItemCount
}

/**
 * Builds a card from a square cover, a one-line title that ends in an ellipsis, and optional tag
 * pills. The whole column is clickable, not just the cover.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ListenAlbumCard(
    album: ListenAlbum,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.appPlainClickable(onClick = onClick)
    ) {
        ListenCover(
            album = album,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
        )
        Text(
            text = album.title,
            style = ListenTypography.albumTitle.textStyle,
            color = AppColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = ListenMetrics.cardTitleTopPadding)
        )
        // With no tags the FlowRow is skipped, so its top padding adds no empty space under the
        // title.
        if (album.displayTags.isNotEmpty()) {
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = ListenMetrics.cardTagTopPadding),
                horizontalArrangement = Arrangement.spacedBy(ListenMetrics.cardTagSpacing),
                verticalArrangement = Arrangement.spacedBy(ListenMetrics.cardTagSpacing)
            ) {
                // Tags wrap onto new lines when they run out of width. RoundedCornerShape(50) is
                // in percent, so each pill gets fully rounded ends, and clip comes before
                // background so the color follows that shape.
                album.displayTags.forEach { tag ->
                    Text(
                        text = tag,
                        style = ListenTypography.albumTag.textStyle,
                        color = ListenColors.albumTagForeground,
                        maxLines = 1,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(ListenColors.albumTagBackground)
                            .padding(
                                horizontal = ListenMetrics.cardTagHorizontalPadding,
                                vertical = ListenMetrics.cardTagVerticalPadding
                            )
                    )
                }
            }
        }
    }
}

/**
 * Footer shown while a further page is loading, centred with 8dp of space above and below.
 */
@Composable
fun ListenLoadingMoreRow(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "加载中…",
            style = ListenTypography.loadingMore.textStyle,
            color = AppColors.textSecondary
        )
    }
}

@Composable
fun ListenAlbumGrid(
    albums: List<ListenAlbum>,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    bottomPadding: Dp,
    gridState: LazyGridState,
    onOpenAlbum: (ListenAlbum) -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier
) {
    // derivedStateOf turns the layout info, which changes on every scroll frame, into a Boolean,
    // so readers recompose only when the prefetch answer flips.
    val shouldLoadMore = remember {
        derivedStateOf {
            val layoutInfo = gridState.layoutInfo
            // The visible items and the total include the loading row when it is shown, so the
            // threshold is measured against that count too.
            val lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index
            shouldPrefetchNextPage(
                lastVisibleItemIndex = lastVisibleItemIndex,
                totalItemCount = layoutInfo.totalItemsCount
            )
        }
    }

    // The effect restarts whenever one of the three keys changes. If a page finishes loading and
    // the user is still near the end, isLoadingMore going false re-runs the check and asks for the
    // next page without any extra scrolling.
    LaunchedEffect(shouldLoadMore.value, hasMore, isLoadingMore) {
        if (shouldLoadMore.value && hasMore && !isLoadingMore) {
            onLoadMore()
        }
    }

    // The bottom padding adds one gridSpacing to the caller's bottomPadding, so the last row keeps
    // the normal gap above whatever fills that space. Top padding is zero.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        state = gridState,
        contentPadding = PaddingValues(
            start = ListenMetrics.gridHorizontalPadding,
            top = 0.dp,
            end = ListenMetrics.gridHorizontalPadding,
            bottom = bottomPadding + ListenMetrics.gridSpacing
        ),
        verticalArrangement = Arrangement.spacedBy(ListenMetrics.gridSpacing),
        horizontalArrangement = Arrangement.spacedBy(ListenMetrics.gridSpacing),
        modifier = modifier.fillMaxSize()
    ) {
        // Album ids serve as lazy keys, so they must be unique within the list, and scroll
        // position follows each album when pages are appended.
        items(albums, key = { it.id }) { album ->
            ListenAlbumCard(album = album, onClick = { onOpenAlbum(album) })
        }
        if (isLoadingMore) {
            // maxLineSpan makes the loading row fill all three columns instead of taking one cell.
            item(span = { GridItemSpan(maxLineSpan) }) {
                ListenLoadingMoreRow()
            }
        }
    }
}
