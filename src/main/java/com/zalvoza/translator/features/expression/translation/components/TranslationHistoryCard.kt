/*
 * Draws one translation history entry as a rounded card: a header with the language tag, an
 * optional play button and a relative timestamp, then the optional source text and either the
 * translated text or a status row. The card holds no state of its own. Playback flags, enablement
 * and the current word selection come from the caller, and taps go back out through callbacks. A
 * tapped word becomes an ExpressionWordSelection tagged with this card's segmentID and the text's
 * role. When that selection comes back in, it highlights a token only in the text whose segment
 * and role both match. A long press anywhere on the card goes to onLongPress.
 */
package com.zalvoza.translator.features.expression.translation.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.features.expression.foundation.history.HistoryRelativeTimestampFormatter
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionHistoryTextRole
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionWordSelection
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryPlaybackControl
import com.zalvoza.translator.features.expression.shell.styling.ExpressionArtwork
import com.zalvoza.translator.features.expression.shell.styling.ExpressionColors
import com.zalvoza.translator.features.expression.shell.styling.HistoryCardStyle
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppLoadingSpinner
import com.zalvoza.translator.shared.appPlainClickable
import com.zalvoza.translator.shared.appPlainCombinedClickable
import com.zalvoza.translator.shared.text.TokenDecorationStyle
import com.zalvoza.translator.shared.text.TokenizedText
import com.zalvoza.translator.shared.text.TokenizedTextPresentation
import com.zalvoza.translator.shared.text.WordToken
import com.zalvoza.translator.shared.text.WordTokenSelection

import java.time.Instant

/**
 * Several cards can receive the same selection value, so none of them assumes it is theirs. Each
 * TranslationTokenText checks the segment and role before highlighting anything.
 */
@Composable
fun TranslationHistoryCard(
    segmentID: String,
    presentation: TranslationHistoryCardPresentation,
    timestampReferenceDate: Instant,
    languageTagPresentation: TranslationLanguageTagPresentation,
    isEnabled: Boolean,
    isPlaying: Boolean,
    selection: ExpressionWordSelection?,
    onPlayTapped: () -> Unit,
    onWordTapped: (ExpressionWordSelection) -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here. The clip comes before the background, so the fill is rounded.
    // The padding comes last, so the click area covers the whole card including its padding.
    // onClick is an empty lambda, so a plain tap on the card does nothing and only a long press
    // reaches a callback.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ExpressionColors.surfacePrimary)
            .appPlainCombinedClickable(onClick = {}, onLongClick = onLongPress)
            .padding(HistoryCardStyle.cardPadding),
        verticalArrangement = Arrangement.spacedBy(HistoryCardStyle.contentSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        TranslationHistoryCardHeader(
            languageTagPresentation = languageTagPresentation,
            timestamp = presentation.createdAt,
            timestampReferenceDate = timestampReferenceDate,
            isEnabled = isEnabled,
            isPlaying = isPlaying,
            showsPlaybackControl = presentation.content.showsPlaybackControl,
            onPlayTapped = onPlayTapped,
        )
        // This inner column uses textContentSpacing, so the source and result texts sit closer
        // together than the header and body, which use the outer contentSpacing.
        Column(
            verticalArrangement = Arrangement.spacedBy(HistoryCardStyle.textContentSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // When sourceText is null, the card shows only the result or the status row under the
            // header.
            presentation.sourceText?.let { sourceText ->
                TranslationTokenText(
                    segmentID = segmentID,
                    role = ExpressionHistoryTextRole.Source,
                    presentation = sourceText,
                    selection = selection,
                    color = ExpressionColors.textSecondary,
                    onWordTapped = onWordTapped,
                )
            }
            // Only Ready shows tokenized text. Processing shows a spinner. Failed, Blocked,
            // Interrupted and Unsupported all use the warning icon and differ only in their
            // statusText.
            when (val content = presentation.content) {
                is TranslationHistoryCardPresentation.Content.Ready -> {
                    TranslationTokenText(
                        segmentID = segmentID,
                        role = ExpressionHistoryTextRole.Result,
                        presentation = content.translatedText,
                        selection = selection,
                        color = ExpressionColors.textPrimary,
                        onWordTapped = onWordTapped,
                    )
                }

                is TranslationHistoryCardPresentation.Content.Processing -> {
                    TranslationStatusRow(StatusIconKind.Progress, content.statusText)
                }

                is TranslationHistoryCardPresentation.Content.Failed -> {
                    TranslationStatusRow(StatusIconKind.Warning, content.statusText)
                }

                is TranslationHistoryCardPresentation.Content.Blocked -> {
                    TranslationStatusRow(StatusIconKind.Warning, content.statusText)
                }

                is TranslationHistoryCardPresentation.Content.Interrupted -> {
                    TranslationStatusRow(StatusIconKind.Warning, content.statusText)
                }

                is TranslationHistoryCardPresentation.Content.Unsupported -> {
                    TranslationStatusRow(StatusIconKind.Warning, content.statusText)
                }
            }
        }
    }
}

/**
 * The tag and play button stay grouped at the start of the header, and the timestamp is pushed to
 * the trailing edge.
 */
@Composable
private fun TranslationHistoryCardHeader(
    languageTagPresentation: TranslationLanguageTagPresentation,
    timestamp: Instant,
    timestampReferenceDate: Instant,
    isEnabled: Boolean,
    isPlaying: Boolean,
    showsPlaybackControl: Boolean,
    onPlayTapped: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HistoryCardStyle.headerControlsSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TranslationLanguageTag(languageTagPresentation)
            // The showsPlaybackControl extension at the end of this file returns true for every
            // Content. So the button appears for processing and failed entries too, and only
            // isEnabled decides whether it responds.
            if (showsPlaybackControl) {
                PlaybackIconButton(
                    isEnabled = isEnabled,
                    isPlaying = isPlaying,
                    onPlayTapped = onPlayTapped,
                )
            }
        }
        // The weight takes up all leftover width, which pushes the timestamp to the far end no
        // matter how wide the tag is.
        Spacer(modifier = Modifier.weight(1f))
        // The formatter gets both instants, so the label is computed against the caller's
        // timestampReferenceDate. Every card given the same reference therefore shows consistent
        // relative times.
        Text(
            text = HistoryRelativeTimestampFormatter.stringFor(
                timestamp,
                timestampReferenceDate,
            ),
            color = ExpressionColors.textTertiary,
            style = HistoryCardStyle.timestampTextStyle.textStyle,
        )
    }
}

@Composable
private fun TranslationLanguageTag(
    languageTagPresentation: TranslationLanguageTagPresentation,
) {
    // The clip and background are applied before the fixed height and the horizontal padding. The
    // rounded fill therefore spans the padded width at exactly tagHeight.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(HistoryCardStyle.tagCornerRadius))
            .background(ExpressionColors.surfaceTag)
            .height(HistoryCardStyle.tagHeight)
            .padding(horizontal = HistoryCardStyle.tagHorizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = languageTagPresentation.leadingText,
            color = ExpressionColors.brandPrimaryEmphasis,
            style = HistoryCardStyle.tagTextStyle.textStyle,
        )
        // The tag reads as leading text, then an optional icon, then optional trailing text, each
        // spaced 2dp apart. The icon's asset name goes through languageTagIconResource, so the
        // icon always resolves to some drawable.
        languageTagPresentation.iconAssetName?.let { assetName ->
            Icon(
                painter = painterResource(languageTagIconResource(assetName)),
                contentDescription = null,
                modifier = Modifier.size(HistoryCardStyle.tagIconSize),
                tint = ExpressionColors.brandPrimaryEmphasis,
            )
        }
        languageTagPresentation.trailingText?.let { trailingText ->
            Text(
                text = trailingText,
                color = ExpressionColors.brandPrimaryEmphasis,
                style = HistoryCardStyle.tagTextStyle.textStyle,
            )
        }
    }
}

@Composable
private fun PlaybackIconButton(
    isEnabled: Boolean,
    isPlaying: Boolean,
    onPlayTapped: () -> Unit,
) {
    // When disabled, the background drops to playIconDisabledBackgroundOpacity and the glyph drops
    // to 0.4 alpha. The enabled flag also switches off the click, so a dimmed button ignores taps.
    Box(
        modifier = Modifier
            .size(HistoryCardStyle.playIconFrame)
            .clip(CircleShape)
            .background(ExpressionColors.brandPrimary.copy(alpha = if (isEnabled) 1f else HistoryCardStyle.playIconDisabledBackgroundOpacity))
            .appPlainClickable(enabled = isEnabled, onClick = onPlayTapped),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(ExpressionHistoryPlaybackControl.iconRes(isPlaying)),
            contentDescription = null,
            modifier = Modifier.size(HistoryCardStyle.playIconGlyphSize),
            tint = ExpressionColors.controlForeground.copy(alpha = if (isEnabled) 1f else 0.4f),
        )
    }
}

@Composable
private fun TranslationTokenText(
    segmentID: String,
    role: ExpressionHistoryTextRole,
    presentation: TokenizedTextPresentation,
    selection: ExpressionWordSelection?,
    color: Color,
    onWordTapped: (ExpressionWordSelection) -> Unit,
) {
    TokenizedText(
        presentation = presentation,
        textStyle = if (role == ExpressionHistoryTextRole.Source) {
            HistoryCardStyle.sourceTextStyle
        } else {
            HistoryCardStyle.resultTextStyle
        },
        textColor = color,
        decorationStyle = TokenDecorationStyle.historyCardDefault(
            markerColor = AppColors.textDecorationMarker,
        ),
        selectedTokenID = selection
            ?.takeIf { it.segmentID == segmentID && it.textRole == role }
            ?.token
            ?.tokenID,
        selectedTokenBackgroundColor = AppColors.selectionBackground,
        onWordTap = remember(onWordTapped, segmentID, role) {
            { token: WordToken ->
                onWordTapped(
                    ExpressionWordSelection(
                        segmentID = segmentID,
                        textRole = role,
                        token = token.selection(),
                    ),
                )
            }
        },
    )
}

/**
 * The fixed statusRowHeight gives spinner rows and warning rows the same height. The card
 * therefore does not shift when an entry moves from processing to failed.
 */
@Composable
private fun TranslationStatusRow(
    kind: StatusIconKind,
    text: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HistoryCardStyle.statusRowHeight),
        horizontalArrangement = Arrangement.spacedBy(HistoryCardStyle.statusRowSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (kind) {
            StatusIconKind.Progress -> AppLoadingSpinner(
                size = HistoryCardStyle.statusSpinnerSize,
                color = ExpressionColors.brandPrimary,
                strokeWidth = HistoryCardStyle.statusSpinnerLineWidth,
            )
            // The warning icon reuses statusSpinnerSize, so both indicators take up identical
            // space before the text.
            StatusIconKind.Warning -> Icon(
                painter = painterResource(AppArtwork.exclamationmarkCircle),
                contentDescription = null,
                modifier = Modifier.size(HistoryCardStyle.statusSpinnerSize),
                tint = ExpressionColors.statusError,
            )
        }
        Text(
            text = text,
            color = ExpressionColors.textSecondary,
            style = HistoryCardStyle.statusTextStyle.textStyle,
        )
    }
}

/**
 * This returns true for every Content state, so the header shows the play button whatever the
 * entry's status.
 */
val TranslationHistoryCardPresentation.Content.showsPlaybackControl: Boolean
    get() = true

/**
 * Unknown asset names fall back to the right arrow, so an unexpected name still draws an icon
 * instead of failing the resource lookup.
 */
@DrawableRes
private fun languageTagIconResource(assetName: String): Int = when (assetName) {
    "arrow-right" -> ExpressionArtwork.arrowRight
    "arrow-left-arrow-right" -> ExpressionArtwork.arrowLeftArrowRight
    else -> ExpressionArtwork.arrowRight
}

/**
 * This copies only the token's id and text into the selection. The id is what TranslationTokenText
 * compares against to highlight the token.
 */
private fun WordToken.selection(): WordTokenSelection =
    WordTokenSelection(
        tokenID = id,
        text = text,
    )
