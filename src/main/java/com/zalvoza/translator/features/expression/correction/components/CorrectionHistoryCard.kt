/*
 * Renders one grammar-correction history entry as a rounded card: a header with a tag, a play
 * button and a relative timestamp, then the optional source text, then a body chosen by the
 * presentation's content state. The card keeps no state of its own. The caller passes in the
 * current word selection, the playing flag and the reference time, and the card reports word taps,
 * play taps and long presses back through callbacks. Word highlighting depends on the caller
 * feeding each reported selection back in on the next composition.
 */
package com.zalvoza.translator.features.expression.correction.components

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
import com.zalvoza.translator.features.expression.shell.styling.ExpressionColors
import com.zalvoza.translator.features.expression.shell.styling.HistoryCardStyle
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppLoadingSpinner
import com.zalvoza.translator.shared.appPlainClickable
import com.zalvoza.translator.shared.appPlainCombinedClickable
import com.zalvoza.translator.shared.AppTextStyle
import com.zalvoza.translator.shared.text.TokenDecorationStyle
import com.zalvoza.translator.shared.text.TokenizedText
import com.zalvoza.translator.shared.text.TokenizedTextPresentation
import com.zalvoza.translator.shared.text.WordToken
import com.zalvoza.translator.shared.text.WordTokenSelection
import java.time.Instant

/**
 * Expression 语法纠错历史卡片。
 *
 * 契约：
 * - 输入：纠错展示快照、selection 和播放意图。
 * - 输出：渲染语法纠错卡片，并上抛单词点击、播放点击和长按意图。
 * - 前置条件：渲染日期由调用方注入。
 */
@Composable
fun CorrectionHistoryCard(
    segmentID: String,
    presentation: CorrectionHistoryCardPresentation,
    timestampReferenceDate: Instant,
    isEnabled: Boolean,
    isPlaying: Boolean,
    selection: ExpressionWordSelection?,
    onPlayTapped: () -> Unit,
    onWordTapped: (ExpressionWordSelection) -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The empty onClick makes a plain tap on the card body do nothing, while a long press anywhere
    // on the card fires onLongPress. Padding comes after clip, background and the click modifier,
    // so the rounded background and the long-press area both include the padded margin.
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
        // The reference instant is passed down unchanged, so the timestamp label depends only on
        // the inputs and not on the clock at the moment of drawing.
        CorrectionHistoryCardHeader(
            createdAt = presentation.createdAt,
            referenceDate = timestampReferenceDate,
            isEnabled = isEnabled,
            isPlaying = isPlaying,
            onPlayTapped = onPlayTapped,
        )

        // A nested column lets the text blocks use a tighter gap (textContentSpacing) than the gap
        // between the header and the text block (contentSpacing).
        Column(
            verticalArrangement = Arrangement.spacedBy(HistoryCardStyle.textContentSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // When sourceText is null, no source row is emitted and the body follows the header
            // directly.
            presentation.sourceText?.let { text ->
                CorrectionTokenText(
                    segmentID = segmentID,
                    role = ExpressionHistoryTextRole.Source,
                    presentation = text,
                    selection = selection,
                    color = ExpressionColors.textSecondary,
                    style = HistoryCardStyle.sourceTextStyle,
                    onWordTapped = onWordTapped,
                )
            }

            // Ready is the only state that shows correction text. Processing shows a spinner, and
            // Failed, Blocked and Interrupted all share the warning icon, differing only in their
            // statusText.
            when (val content = presentation.content) {
                is CorrectionHistoryCardPresentation.Content.Ready -> CorrectionReviewContent(
                    segmentID = segmentID,
                    message = content.message,
                    correctedSentence = content.correctedSentence,
                    selection = selection,
                    onWordTapped = onWordTapped,
                )

                is CorrectionHistoryCardPresentation.Content.Processing -> CorrectionStatusRow(
                    kind = StatusIconKind.Progress,
                    text = content.statusText,
                )

                is CorrectionHistoryCardPresentation.Content.Failed -> CorrectionStatusRow(
                    kind = StatusIconKind.Warning,
                    text = content.statusText,
                )

                is CorrectionHistoryCardPresentation.Content.Blocked -> CorrectionStatusRow(
                    kind = StatusIconKind.Warning,
                    text = content.statusText,
                )

                is CorrectionHistoryCardPresentation.Content.Interrupted -> CorrectionStatusRow(
                    kind = StatusIconKind.Warning,
                    text = content.statusText,
                )
            }
        }
    }
}

@Composable
private fun CorrectionHistoryCardHeader(
    createdAt: Instant,
    referenceDate: Instant,
    isEnabled: Boolean,
    isPlaying: Boolean,
    onPlayTapped: () -> Unit,
) {
    // The outer row holds the tag and play-button group on the leading side and the timestamp on
    // the trailing side.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tag and play button sit in their own row so headerControlsSpacing applies only
        // between them and not around the timestamp.
        Row(
            horizontalArrangement = Arrangement.spacedBy(HistoryCardStyle.headerControlsSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CorrectionTag()
            PlaybackIconButton(
                isEnabled = isEnabled,
                isPlaying = isPlaying,
                onPlayTapped = onPlayTapped,
            )
        }
        // The weighted spacer takes up all remaining width, which pushes the timestamp to the
        // trailing edge whatever the width of the tag.
        Spacer(modifier = Modifier.weight(1f))
        // The formatter gets both createdAt and the injected reference date, so the same pair of
        // instants always yields the same label.
        Text(
            text = HistoryRelativeTimestampFormatter.stringFor(createdAt, referenceDate),
            color = ExpressionColors.textTertiary,
            style = HistoryCardStyle.timestampTextStyle.textStyle,
        )
    }
}

@Composable
private fun CorrectionTag() {
    // The box has a fixed height and horizontal padding only, so the tag grows in width with its
    // label while keeping a constant height.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(HistoryCardStyle.tagCornerRadius))
            .background(ExpressionColors.surfaceTag)
            .height(HistoryCardStyle.tagHeight)
            .padding(horizontal = HistoryCardStyle.tagHorizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        // The label is a fixed literal and is not read from string resources.
        Text(
            text = "语法纠错",
            color = ExpressionColors.brandPrimaryEmphasis,
            style = HistoryCardStyle.tagTextStyle.textStyle,
        )
    }
}

@Composable
private fun PlaybackIconButton(
    isEnabled: Boolean,
    isPlaying: Boolean,
    onPlayTapped: () -> Unit,
) {
    // isPlaying alone selects the glyph, and the enabled state changes only the alphas below.
    val iconRes = ExpressionHistoryPlaybackControl.iconRes(isPlaying)

    // When disabled, the circle background drops to playIconDisabledBackgroundOpacity and the
    // click modifier is turned off, so onPlayTapped cannot fire. When enabled, both alphas are 1.
    Box(
        modifier = Modifier
            .size(HistoryCardStyle.playIconFrame)
            .clip(CircleShape)
            .background(ExpressionColors.brandPrimary.copy(alpha = if (isEnabled) 1f else HistoryCardStyle.playIconDisabledBackgroundOpacity))
            .appPlainClickable(enabled = isEnabled, onClick = onPlayTapped),
        contentAlignment = Alignment.Center,
    ) {
        // When the button is disabled, the glyph tint is dimmed to 0.4 alpha, apart from the
        // background's own opacity.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(HistoryCardStyle.playIconGlyphSize),
            tint = ExpressionColors.controlForeground.copy(alpha = if (isEnabled) 1f else 0.4f),
        )
    }
}

@Composable
private fun CorrectionReviewContent(
    segmentID: String,
    message: String?,
    correctedSentence: TokenizedTextPresentation?,
    selection: ExpressionWordSelection?,
    onWordTapped: (ExpressionWordSelection) -> Unit,
) {
    // The message and the corrected sentence are stacked with a 2dp gap, and either one can be
    // missing.
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null or empty message is skipped. The message is wrapped as Plain text and given no
        // tap handler or selection, so its words cannot be selected.
        message?.takeIf { it.isNotEmpty() }?.let { text ->
            TokenizedText(
                presentation = TokenizedTextPresentation.Plain(text),
                textStyle = HistoryCardStyle.resultTextStyle,
                textColor = ExpressionColors.textPrimary,
                decorationStyle = TokenDecorationStyle.historyCardDefault(AppColors.textDecorationMarker),
            )
        }
        // The corrected sentence is skipped when it is null or when its plainText is empty. It is
        // then shown with the Result role, which keeps its selection apart from the source text's.
        correctedSentence?.takeIf { it.plainText.isNotEmpty() }?.let { text ->
            CorrectionTokenText(
                segmentID = segmentID,
                role = ExpressionHistoryTextRole.Result,
                presentation = text,
                selection = selection,
                color = ExpressionColors.textPrimary,
                style = HistoryCardStyle.resultTextStyle,
                onWordTapped = onWordTapped,
            )
        }
    }
}

/**
 * Draws one selectable text block and converts taps on its tokens into selections tagged with this
 * card's segment and text role.
 */
@Composable
private fun CorrectionTokenText(
    segmentID: String,
    role: ExpressionHistoryTextRole,
    presentation: TokenizedTextPresentation,
    selection: ExpressionWordSelection?,
    color: Color,
    style: AppTextStyle,
    onWordTapped: (ExpressionWordSelection) -> Unit,
) {
    val decoration = TokenDecorationStyle.historyCardDefault(AppColors.textDecorationMarker)
    // A highlight shows only when the selection matches both this segment and this role. For
    // example, a selection with this segmentID, role Result and token id 3 gives null for the
    // source block and 3 for the corrected block, so one id cannot light up in both texts.
    val selectedTokenId = selection
        ?.takeIf { it.segmentID == segmentID && it.textRole == role }
        ?.token
        ?.tokenID
    // A tap does not update the highlight directly. It only reports a new selection, and the
    // highlight changes once the caller passes that selection back as the selection parameter.
    TokenizedText(
        presentation = presentation,
        textStyle = style,
        textColor = color,
        decorationStyle = decoration,
        selectedTokenID = selectedTokenId,
        selectedTokenBackgroundColor = AppColors.selectionBackground,
        onWordTap = { token ->
            onWordTapped(
                ExpressionWordSelection(
                    segmentID = segmentID,
                    textRole = role,
                    token = token.selection(),
                ),
            )
        },
    )
}

/**
 * Copies only the token's id and text into the selection and drops any other token data.
 */
private fun WordToken.selection(): WordTokenSelection = WordTokenSelection(
    tokenID = id,
    text = text,
)

@Composable
private fun CorrectionStatusRow(
    kind: StatusIconKind,
    text: String,
) {
    // The fixed row height keeps the card from changing size when the status moves between spinner
    // and warning states.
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

            // The warning icon uses statusSpinnerSize, so both indicators take the same space and
            // the status text starts at the same offset.
            StatusIconKind.Warning -> Icon(
                painter = painterResource(AppArtwork.exclamationmarkCircle),
                contentDescription = null,
                modifier = Modifier.size(HistoryCardStyle.statusSpinnerSize),
                tint = ExpressionColors.statusError,
            )
        }
        // Status text is always drawn in the secondary color, whichever icon precedes it.
        Text(
            text = text,
            color = ExpressionColors.textSecondary,
            style = HistoryCardStyle.statusTextStyle.textStyle,
        )
    }
}
