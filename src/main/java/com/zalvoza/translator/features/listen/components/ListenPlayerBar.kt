/*
 * Draws the listen mini player from a StateFlow of ListenPlayerUiState that it collects itself, so
 * callers pass the flow rather than a snapshot. Every tap is forwarded to a callback; the bar
 * never changes player state itself. A weighted row with the cover and title takes the width the
 * four fixed-size buttons leave, and the play button draws its progress ring on a Canvas beneath
 * the play or pause glyph.
 */
package com.zalvoza.translator.features.listen.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.StateFlow

import com.zalvoza.translator.features.listen.ListenPlayMode
import com.zalvoza.translator.features.listen.ListenPlayerUiState
import com.zalvoza.translator.features.listen.styling.ListenArtwork
import com.zalvoza.translator.features.listen.styling.ListenColors
import com.zalvoza.translator.features.listen.styling.ListenMetrics
import com.zalvoza.translator.features.listen.styling.ListenTypography
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Mini player floating over the listen sheets: cover thumb, track title, play-mode button,
 * previous, play/pause with a progress ring, and next.
 */
@Composable
fun ListenPlayerBar(
    state: StateFlow<ListenPlayerUiState>,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onPlayMode: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val player by state.collectAsState()
    // Half the bar height as corner radius turns the bar into a pill: for a height H each end is a
    // semicircle of radius H/2.
    val shape = RoundedCornerShape(ListenMetrics.playerBarHeight / 2)
    // shadow comes before clip so it is drawn outside the clipped shape, background after clip
    // fills only the pill, and padding last insets the content; the value named as a Y offset is
    // used as the shadow's elevation.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(ListenMetrics.playerBarHeight)
            .shadow(
                elevation = ListenMetrics.playerBarShadowOffsetY,
                shape = shape,
                ambientColor = AppColors.textPrimaryElevated.copy(alpha = ListenMetrics.playerBarShadowAlpha),
                spotColor = AppColors.textPrimaryElevated.copy(alpha = ListenMetrics.playerBarShadowAlpha),
            )
            .clip(shape)
            .background(ListenColors.sheetSurface)
            .padding(start = ListenMetrics.playerBarLeadingPadding, end = ListenMetrics.playerBarTrailingPadding),
        horizontalArrangement = Arrangement.spacedBy(ListenMetrics.playerBarGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this row only the leftover width, so a long title ellipsizes on one
        // line instead of pushing the buttons off the bar.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            val album = player.album
            if (album != null) {
                ListenCover(album = album, modifier = Modifier.size(ListenMetrics.playerThumbSize))
            } else {
                // With no album, a skeleton box of the same size and corner radius stands in, so
                // the title does not shift when the cover arrives.
                Box(Modifier.size(ListenMetrics.playerThumbSize).clip(RoundedCornerShape(ListenMetrics.coverCornerRadius)).background(ListenColors.skeleton))
            }
            // With no track the title is empty.
            Text(
                text = player.track?.title.orEmpty(),
                modifier = Modifier.padding(start = ListenMetrics.playerTitleLeadingGap),
                style = ListenTypography.playerTitle.textStyle,
                color = AppColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        PlayerGlyph(modeArtwork(player.mode), ListenMetrics.playerModeButtonSize, ListenMetrics.playerModeIconSize, onPlayMode)
        // Previous and next reuse the mode button's sizes, so the three small buttons match.
        PlayerGlyph(ListenArtwork.previous, ListenMetrics.playerModeButtonSize, ListenMetrics.playerModeIconSize, onPrevious)
        Box(
            modifier = Modifier
                .size(ListenMetrics.playerPlayButtonSize)
                .appPlainClickable(onClick = onPlayPause),
            contentAlignment = Alignment.Center,
        ) {
            // Ring inside the button: the whole track, then the played fraction from twelve o'clock.
            Canvas(Modifier.fillMaxSize().padding(ListenMetrics.playerPlayRingInset)) {
                val stroke = Stroke(width = ListenMetrics.playerPlayRingStrokeWidth.toPx())
                // The first arc is the full track circle; both arcs share one stroke, whose width
                // is converted to pixels inside the draw scope.
                drawArc(ListenColors.progressTrack, 0f, 360f, useCenter = false, style = stroke)
                // drawArc measures 0° at three o'clock, so -90° starts at twelve; the sweep is 360
                // times the fraction clockwise, so 0.25 ends at three o'clock and 0.5 at six. The
                // fraction is not clamped here.
                drawArc(ListenColors.progressFilled, -90f, 360f * player.progressFraction, useCenter = false, style = stroke)
            }
            // The only glyph with a content description, which follows isPlaying just like the
            // painter.
            Image(
                painter = painterResource(if (player.isPlaying) ListenArtwork.playerPause else ListenArtwork.playerPlay),
                contentDescription = if (player.isPlaying) "暂停" else "播放",
                modifier = Modifier.size(ListenMetrics.playerPlayGlyphSize),
                colorFilter = ColorFilter.tint(AppColors.textPrimary),
            )
        }
        PlayerGlyph(ListenArtwork.next, ListenMetrics.playerModeButtonSize, ListenMetrics.playerModeIconSize, onNext)
    }
}

/**
 * A fixed-size tap target with a smaller, textPrimary-tinted icon centred in it; the icon has no
 * content description.
 */
@Composable
private fun PlayerGlyph(artwork: Int, buttonSize: Dp, iconSize: Dp, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(buttonSize).appPlainClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(artwork),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            colorFilter = ColorFilter.tint(AppColors.textPrimary),
        )
    }
}

/**
 * Exhaustive over ListenPlayMode with no else, so a new mode fails to compile until it has artwork
 * here.
 */
private fun modeArtwork(mode: ListenPlayMode): Int = when (mode) {
    ListenPlayMode.Sequential -> ListenArtwork.order
    ListenPlayMode.Shuffle -> ListenArtwork.shuffle
    ListenPlayMode.SingleRepeat -> ListenArtwork.repeatOne
    ListenPlayMode.AlbumRepeat -> ListenArtwork.repeat
}
