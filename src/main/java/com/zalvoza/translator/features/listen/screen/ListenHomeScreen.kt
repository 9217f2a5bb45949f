/*
 * Builds the listening feature's home screen: a banner above a rounded sheet that holds a filter
 * row, a pull-to-refresh area and a content area chosen by the albums state. Data arrives as a
 * ListenUiState snapshot, and every user action is forwarded to a ListenViewModel handler. The
 * caller owns the grid's scroll state, which this screen both reads, to decide whether a pull may
 * start, and drives, by resetting it to the top. A player bar overlays the bottom of the sheet
 * only while a device is connected and a track is set, and the content's bottom padding grows to
 * keep the last items clear of it.
 */
package com.zalvoza.translator.features.listen.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.listen.ListenAlbumsState
import com.zalvoza.translator.features.listen.ListenUiState
import com.zalvoza.translator.features.listen.ListenViewModel
import com.zalvoza.translator.features.listen.components.ListenAlbumGrid
import com.zalvoza.translator.features.listen.components.ListenEmptyState
import com.zalvoza.translator.features.listen.components.ListenFilterRow
import com.zalvoza.translator.features.listen.components.ListenGridSkeleton
import com.zalvoza.translator.features.listen.components.ListenLoadFailedState
import com.zalvoza.translator.features.listen.components.ListenMessageStateContainer
import com.zalvoza.translator.features.listen.components.ListenPlayerBar
import com.zalvoza.translator.features.listen.components.ListenPullArea
import com.zalvoza.translator.features.listen.components.rememberListenPullToRefreshState
import com.zalvoza.translator.features.listen.styling.ListenArtwork
import com.zalvoza.translator.features.listen.styling.ListenColors
import com.zalvoza.translator.features.listen.styling.ListenMetrics
import com.zalvoza.translator.features.listen.styling.ListenTypography
import com.zalvoza.translator.shared.AppScreen
import com.zalvoza.translator.shared.appFixedBottomPadding
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Renders the screen from the given state and reuses the caller's albumGridState, so the scroll
 * position survives as long as the caller keeps that object.
 */
@Composable
fun ListenHomeScreen(
    viewModel: ListenViewModel,
    state: ListenUiState,
    albumGridState: LazyGridState,
    onBack: () -> Unit,
) {
    // The banner's height comes from the sheet's top offset, and the weighted sheet below takes
    // whatever height is left.
    val bannerContentHeight = listenBannerContentHeight(ListenMetrics.homeSheetTop)
    val fixedBottomInset = appFixedBottomPadding()
    // Holds the state itself when both conditions hold and null otherwise, so it works only as a
    // show-or-hide flag for the player bar.
    val playerBar = state.takeIf { it.isDeviceConnected && it.currentTrackId != null }
    // For example, with a bar height of 56.dp, a gap of 8.dp and an inset of 20.dp, the content is
    // padded by 84.dp instead of 20.dp.
    val contentBottomInset =
        playerBar?.let { ListenMetrics.playerBarHeight + ListenMetrics.playerBarBottomGap + fixedBottomInset }
            ?: fixedBottomInset
    val pullToRefreshState = rememberListenPullToRefreshState()
    // Pull-to-refresh only engages while the grid is scrolled to the very top.
    val isAtTop = remember(albumGridState) {
        { albumGridState.firstVisibleItemIndex == 0 && albumGridState.firstVisibleItemScrollOffset == 0 }
    }
    // isAtTop is passed as a lambda rather than a value, so the connection reads the live scroll
    // position on each check instead of one captured at creation.
    val connection = remember(pullToRefreshState) {
        pullToRefreshState.connection(atTop = isAtTop, onRefresh = viewModel::onRefresh)
    }

    // Passes each change of the view model's refreshing flag to the pull state, so the indicator
    // follows the real refresh status.
    LaunchedEffect(state.isRefreshing) { pullToRefreshState.onRefreshingChanged(state.isRefreshing) }
    // Also runs on first composition. refreshSuccessCount is a counter, so each successful refresh
    // re-keys the effect and returns to the top even when the filter is unchanged.
    LaunchedEffect(state.filter, state.refreshSuccessCount) { albumGridState.scrollToItem(0) }

    AppScreen(background = { ListenScreenBackground() }) {
        Column(Modifier.fillMaxSize()) {
            ListenHomeBanner(bannerContentHeight, onBack)
            // clip comes before background so the sheet colour is cut to the rounded top corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(topStart = ListenMetrics.sheetCornerRadius, topEnd = ListenMetrics.sheetCornerRadius))
                    .background(ListenColors.sheetSurface),
            ) {
                Column(Modifier.fillMaxSize()) {
                    ListenFilterRow(
                        filter = state.filter,
                        dimensions = state.filterDimensions,
                        filterDimensionsState = state.filterDimensionsState,
                        savedEntries = state.savedFilterEntries,
                        onChipRemoved = viewModel::onFilterChipRemoved,
                        onOpenFilterSheet = viewModel::onOpenFilterSheet,
                    )
                    ListenPullArea(pullToRefreshState)
                    // The nested-scroll connection sits on the container, so it receives scroll
                    // events from whichever content below is shown.
                    Box(Modifier.fillMaxWidth().weight(1f).nestedScroll(connection)) {
                        // Every branch gets the same bottom padding, so message states and the
                        // skeleton also stay clear of the player bar.
                        when (val albumsState = state.albumsState) {
                            ListenAlbumsState.Skeleton -> ListenGridSkeleton(bottomPadding = contentBottomInset)
                            is ListenAlbumsState.Loaded -> ListenAlbumGrid(
                                albums = albumsState.albums,
                                hasMore = albumsState.hasMore,
                                isLoadingMore = albumsState.isLoadingMore,
                                bottomPadding = contentBottomInset,
                                gridState = albumGridState,
                                onOpenAlbum = viewModel::onAlbumOpened,
                                onLoadMore = viewModel::onLoadMore,
                            )
                            ListenAlbumsState.EmptyByFilter -> ListenMessageStateContainer(
                                bottomPadding = contentBottomInset,
                            ) {
                                ListenEmptyState()
                            }
                            ListenAlbumsState.LoadFailed -> ListenMessageStateContainer(
                                bottomPadding = contentBottomInset,
                            ) {
                                ListenLoadFailedState(onRetry = viewModel::onRetryLoad)
                            }
                        }
                    }
                }
                // Drawn after the Column in the same Box, so it floats over the content at the
                // bottom centre. Its padding uses only the fixed inset, because the bar's own
                // height and gap are already counted in contentBottomInset. It reads
                // viewModel.playerState directly rather than the state passed in.
                if (playerBar != null) {
                    ListenPlayerBar(
                        state = viewModel.playerState,
                        onPlayPause = viewModel::onPlayerTogglePressed,
                        onPrevious = viewModel::onPlayerPreviousPressed,
                        onNext = viewModel::onPlayerNextPressed,
                        onPlayMode = viewModel::onPlayModeButtonPressed,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(
                                start = ListenMetrics.playerBarHorizontalPadding,
                                end = ListenMetrics.playerBarHorizontalPadding,
                                bottom = fixedBottomInset,
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Lays out a back icon with the title and subtitle at the top start of a box of the given height.
 */
@Composable
private fun ListenHomeBanner(bannerContentHeight: Dp, onBack: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(bannerContentHeight)) {
        Image(
            painter = painterResource(ListenArtwork.back),
            contentDescription = "返回",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 14.dp, top = 16.dp)
                .size(24.dp)
                .appPlainClickable(onClick = onBack),
            colorFilter = ColorFilter.tint(Color.White),
        )
        // The 48.dp start clears the icon, which spans 14.dp to 38.dp, and leaves a 10.dp gap
        // before the text.
        Column(Modifier.align(Alignment.TopStart).padding(start = 48.dp, top = 10.dp)) {
            Text("熏听", color = ListenColors.bannerTitleText, style = ListenTypography.bannerTitle.textStyle)
            Spacer(Modifier.height(4.dp))
            // The subtitle has an explicit line break and is capped at 140.dp wide, so longer text
            // wraps within that width.
            Text(
                text = "百万熏听资源库\n科学分龄磨耳朵",
                modifier = Modifier.widthIn(max = 140.dp),
                color = ListenColors.bannerSubtitleText,
                style = ListenTypography.bannerSubtitle.textStyle,
            )
        }
    }
}
