/*
 * Renders an album's detail page from a ListenUiState: a cover image drawn behind the screen,
 * banner text over it, then a sheet with rounded top corners. The sheet holds a play-all row and a
 * track area whose contents depend on the detail state: a skeleton, a track list, an empty
 * message, or a failure message with retry. Every user action is passed straight to a
 * ListenViewModel method, and no local state is kept, so each recomposition rebuilds the layout
 * from the given state. The player bar overlays the bottom of the sheet only when a device is
 * connected and a track is current, and the track area's bottom padding grows in that case so its
 * last rows can scroll clear of the bar.
 */
package com.zalvoza.translator.features.listen.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.listen.ListenAlbum
import com.zalvoza.translator.features.listen.ListenDetailState
import com.zalvoza.translator.features.listen.ListenTrack
import com.zalvoza.translator.features.listen.ListenUiState
import com.zalvoza.translator.features.listen.ListenViewModel
import com.zalvoza.translator.features.listen.components.ListenCover
import com.zalvoza.translator.features.listen.components.ListenMessageStateContainer
import com.zalvoza.translator.features.listen.components.ListenPlayerBar
import com.zalvoza.translator.features.listen.components.ListenTrackListSkeleton
import com.zalvoza.translator.features.listen.styling.ListenArtwork
import com.zalvoza.translator.features.listen.styling.ListenColors
import com.zalvoza.translator.features.listen.styling.ListenMetrics
import com.zalvoza.translator.features.listen.styling.ListenTypography
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appFixedBottomPadding
import com.zalvoza.translator.shared.appPlainClickable
import com.zalvoza.translator.shared.AppScreen

@Composable
fun ListenAlbumDetailScreen(
    viewModel: ListenViewModel,
    state: ListenUiState,
    onBack: () -> Unit
) {
    // With no detail state the function returns before calling AppScreen, so this screen emits
    // nothing at all.
    val detailState = state.detailState ?: return
    // This box sits first in the content Column, so its height sets where the rounded sheet begins
    // below it.
    val bannerContentHeight = listenBannerContentHeight(ListenMetrics.detailBannerHeight, 96.dp)
    val fixedBottomPadding = appFixedBottomPadding()
    // One flag drives both the overlay and the extra list padding, so the two cannot get out of
    // step.
    val showPlayerBar = state.isDeviceConnected &&
        state.currentTrackId != null
    // With the bar shown, the padding is playerBarHeight + playerBarBottomGap +
    // fixedBottomPadding. The bar itself is inset fixedBottomPadding from the bottom, so if the
    // bar is playerBarHeight tall, the gap is what separates the last row from the bar's top edge.
    val trackListBottomPadding = if (showPlayerBar) {
        ListenMetrics.playerBarHeight +
            ListenMetrics.playerBarBottomGap +
            fixedBottomPadding
    } else {
        fixedBottomPadding
    }

    // The background slot applies the modifier AppScreen passes in to a box filled with the sheet
    // surface color, so anything the cover leaves uncovered shows that color.
    AppScreen(
        background = {
            Box(
                modifier = it
                    .background(ListenColors.sheetSurface),
                contentAlignment = Alignment.TopStart
            ) {
                // The cover is drawn sheetCornerRadius taller than the banner height, so it
                // reaches under the sheet's top edge and fills the corners that the sheet's clip
                // leaves open.
                ListenCover(
                    album = detailState.album,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ListenMetrics.detailBannerHeight + ListenMetrics.sheetCornerRadius)
                        .align(Alignment.TopStart),
                    shape = RectangleShape
                )
                // This box uses exactly the same size and alignment as the cover and is drawn
                // after it, so the scrim color lies over the whole image.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ListenMetrics.detailBannerHeight + ListenMetrics.sheetCornerRadius)
                        .align(Alignment.TopStart)
                        .background(ListenColors.detailBannerScrim)
                )
            }
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // The banner content has no background of its own, so the cover and scrim in the
            // background slot show through behind the white text and back icon.
            ListenDetailBannerContent(
                album = detailState.album,
                height = bannerContentHeight,
                onBack = onBack
            )

            // weight(1f) gives the sheet all the height left under the banner content. The clip
            // comes before background so the surface is painted with rounded top corners, and the
            // cover shows in the cut-away corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(
                        topStart = ListenMetrics.sheetCornerRadius,
                        topEnd = ListenMetrics.sheetCornerRadius
                    ))
                    .background(ListenColors.sheetSurface),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // loaded is derived from the state type, so the row is not clickable while the
                    // state is Skeleton or LoadFailed. The count comes from the album and not from
                    // the loaded list, so it can show before the tracks arrive.
                    ListenPlayAllRow(
                        trackCount = detailState.album.trackCount,
                        loaded = detailState is ListenDetailState.Loaded,
                        deviceConnected = state.isDeviceConnected,
                        onClick = viewModel::onPlayAllPressed
                    )

                    // weight(1f) under the play-all row confines the list, skeleton or message to
                    // the space that is left, so the list scrolls inside it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Each branch receives trackListBottomPadding, so whatever fills the area
                        // keeps clear of the player bar when the bar is shown.
                        when (detailState) {
                            is ListenDetailState.Skeleton -> ListenTrackListSkeleton(bottomPadding = trackListBottomPadding)
                            is ListenDetailState.Loaded -> if (detailState.tracks.isEmpty()) {
                                ListenMessageStateContainer(
                                    bottomPadding = trackListBottomPadding
                                ) {
                                    Text(
                                        text = "暂无音频",
                                        color = AppColors.textSecondary
                                    )
                                }
                            } else {
                                ListenTrackList(
                                    tracks = detailState.tracks,
                                    currentTrackId = state.currentTrackId,
                                    onTrackClick = viewModel::onTrackPressed,
                                    bottomSpace = trackListBottomPadding
                                )
                            }
                            is ListenDetailState.LoadFailed -> ListenMessageStateContainer(
                                bottomPadding = trackListBottomPadding
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(
                                        text = "加载失败，请稍后重试",
                                        color = AppColors.textSecondary
                                    )
                                    Text(
                                        text = "重试",
                                        color = AppColors.brandPrimary,
                                        modifier = Modifier.appPlainClickable(onClick = viewModel::onAlbumDetailRetry)
                                    )
                                }
                            }
                        }
                    }
                }

                // The bar comes after the track Column in the sheet Box, so it draws on top of the
                // list. Its bottom inset equals fixedBottomPadding, the same base that
                // trackListBottomPadding starts from.
                if (showPlayerBar) {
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
                                bottom = fixedBottomPadding
                            )
                    )
                }
            }
        }
    }
}

/**
 * Lays out the banner foreground: the back icon is pinned to the top start, and the title and
 * description are pinned to the bottom start, all tinted or colored white to stand over the cover
 * drawn in the screen background.
 */
@Composable
private fun ListenDetailBannerContent(
    album: ListenAlbum,
    height: Dp,
    onBack: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.TopStart
    ) {
        // padding comes before size and appPlainClickable, so the tap target is only the 24dp icon
        // and not the padded space around it.
        Image(
            painter = painterResource(ListenArtwork.back),
            contentDescription = "返回",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(
                    start = 14.dp,
                    top = 16.dp
                )
                .size(24.dp)
                .appPlainClickable(onClick = onBack),
            colorFilter = ColorFilter.tint(Color.White)
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(
                    start = ListenMetrics.detailHorizontalPadding,
                    end = ListenMetrics.detailHorizontalPadding,
                    bottom = ListenMetrics.detailDescriptionBottomPadding
                )
        ) {
            // Title and description are each capped at two lines with an ellipsis. The column is
            // anchored to the bottom of a fixed-height box, so extra lines would grow it upward
            // toward the back icon.
            Text(
                text = album.title,
                style = ListenTypography.detailTitle.textStyle,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(ListenMetrics.detailTitleDescriptionGap))
            Text(
                text = album.description,
                style = ListenTypography.detailDescription.textStyle,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun ListenPlayAllRow(
    trackCount: Int?,
    loaded: Boolean,
    deviceConnected: Boolean,
    onClick: () -> Unit
) {
    // active needs both a loaded list and a connected device, but clickability below checks only
    // loaded. A loaded album with no connected device therefore still forwards taps to onClick,
    // while the row is drawn in disabled colors.
    val canPlay = deviceConnected
    val active = loaded && canPlay
    // appPlainClickable comes after padding, so the padding around the row is not part of the tap
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = ListenMetrics.detailHorizontalPadding,
                top = ListenMetrics.detailPlayAllTopPadding,
                end = ListenMetrics.detailHorizontalPadding,
                bottom = ListenMetrics.detailPlayAllBottomPadding
            )
            .appPlainClickable(enabled = loaded, onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For example, loaded = true and deviceConnected = false gives active = false, so the
        // circle uses disabledSurface and the icon uses disabledForeground.
        Box(
            modifier = Modifier
                .size(ListenMetrics.detailPlayAllButtonSize)
                .clip(CircleShape)
                .background(if (active) AppColors.brandPrimary else ListenColors.disabledSurface),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(ListenArtwork.play),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(
                    if (active) AppColors.textOnBrand else ListenColors.disabledForeground
                )
            )
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                text = "点播全部",
                style = ListenTypography.playAllTitle.textStyle,
                color = if (active) AppColors.textPrimary else ListenColors.disabledForeground,
                maxLines = 1
            )
            // The count line appears only when trackCount is non-null; a count of 12 puts 12 into
            // the count text. The line keeps textSecondary whether or not the row is active.
            trackCount?.let {
                Text(
                    text = "共 $it 首",
                    style = ListenTypography.trackCount.textStyle,
                    color = AppColors.textSecondary,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Renders tracks in a lazily built list and highlights the one whose id matches currentTrackId; a
 * tap passes that track's id to onTrackClick.
 */
@Composable
private fun ListenTrackList(
    tracks: List<ListenTrack>,
    currentTrackId: String?,
    onTrackClick: (String) -> Unit,
    bottomSpace: Dp
) {
    // The bottom content padding is 16dp plus bottomSpace. It lies inside the scrolling area, so
    // the last row can scroll up past the player bar instead of being hidden under it.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = ListenMetrics.detailHorizontalPadding,
            top = 0.dp,
            end = ListenMetrics.detailHorizontalPadding,
            bottom = 16.dp + bottomSpace
        )
    ) {
        // Keying rows by track id keeps each row's identity across list changes; LazyColumn
        // requires these keys to be unique, and a repeated id makes it throw.
        items(
            items = tracks,
            key = { it.id }
        ) { track ->
            val isCurrent = track.id == currentTrackId
            val color = if (isCurrent) AppColors.brandPrimary else AppColors.textPrimary
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .appPlainClickable(onClick = { onTrackClick(track.id) })
                    .padding(vertical = ListenMetrics.detailTrackVerticalPadding),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(ListenMetrics.detailTrackIconSize)
                        .clip(CircleShape)
                        .background(ListenColors.defaultSurface),
                    contentAlignment = Alignment.Center
                ) {
                    // The current track shows the pause artwork tinted textOnBrand, and the other
                    // tracks show the play artwork tinted textSecondary. The circle behind the
                    // icon stays defaultSurface in both cases.
                    Image(
                        painter = painterResource(if (isCurrent) ListenArtwork.playerPause else ListenArtwork.play),
                        contentDescription = null,
                        modifier = Modifier.size(ListenMetrics.detailTrackPlayIconSize),
                        colorFilter = ColorFilter.tint(if (isCurrent) AppColors.textOnBrand else AppColors.textSecondary)
                    )
                }
                Spacer(Modifier.width(ListenMetrics.detailTrackTextSpacing))
                // weight(1f) gives the title the rest of the row's width, so long titles end in an
                // ellipsis at the row's end rather than pushing past it.
                Text(
                    text = track.title,
                    style = ListenTypography.trackTitle.textStyle,
                    color = color,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
