/*
 * Builds the Compose screens for one scenario practice exercise: a loading skeleton card, the main
 * card with its follow-reading feedback, a bottom action bar and a finish overlay. The main card
 * stacks an exercise card (speaker icon, highlighted source text, dashed divider, translation)
 * above the feedback view and pins a progress tab over its top-right corner. The skeleton card
 * repeats that layout with placeholder blocks, so replacing one with the other keeps the same
 * outline. All state arrives as parameters and taps leave through callbacks, so the caller owns
 * the session and recomposes these functions when matched tokens, recording state, waveform
 * heights or the result change.
 */
package com.zalvoza.translator.features.scenariopractice.components.detail

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.features.scenariopractice.components.ScenarioPracticeArtwork
import com.zalvoza.translator.features.scenariopractice.components.ScenarioPracticeColors
import com.zalvoza.translator.features.scenariopractice.components.ScenarioPracticeTypography
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingResult
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppSkeletonBlock
import com.zalvoza.translator.shared.AppTextStyles
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Placeholder shown before the exercise data is ready, laid out like the main card so the swap
 * does not shift the page.
 */
@Composable
fun ScenarioPracticeDetailSkeletonCard(modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    // Converts the real title's line height from sp to dp with the current density, so the title
    // placeholder is exactly one title line tall.
    val titleHeightDp = with(LocalDensity.current) {
        ScenarioPracticeTypography.detailTitle.lineHeight.toDp()
    }
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Painted with matchParentSize, so the card background follows whatever size the column
        // and progress tab give the outer Box instead of setting that size itself.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(ScenarioPracticeColors.detailCardBackground, shape),
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 10.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The 2dp top padding sits on top of the column's 10dp top padding, lowering the
            // placeholder slightly inside the title row.
            AppSkeletonBlock(
                height = titleHeightDp,
                modifier = Modifier.padding(top = 2.dp),
                width = 132.dp,
                cornerRadius = 10.dp,
            )

            ScenarioPracticeDetailSkeletonExerciseCard()
            // This weighted spacer soaks up any leftover height when the card is measured with a
            // bounded height, keeping the placeholders pinned to the top.
            Spacer(Modifier.weight(1f))
        }

        // Declared after the column, so it draws on top of the card and overlaps its top-right
        // corner, in the same place as the real progress tab.
        ScenarioPracticeDetailProgressTabSkeleton(Modifier.align(Alignment.TopEnd))
    }
}

/**
 * Main exercise card: a title line, the exercise card, then the follow-reading feedback, with the
 * progress counter shown as current over total.
 */
@Composable
fun ScenarioPracticeDetailMainCard(
    current: Int,
    total: Int,
    sourceText: String,
    matchedSourceTokenIDs: Set<Int>,
    translatedText: String,
    isSpeakerActive: Boolean,
    isRecording: Boolean,
    showWaveform: Boolean,
    result: ScenarioPracticeFollowReadingResult?,
    followReadingWaveformHeights: List<Double>,
    onPlayTapped: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // fillMaxHeight lets the card fill the height its caller allows; the rounded background is
        // applied before the padding so it covers the padded area as well.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(ScenarioPracticeColors.detailCardBackground, RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp)
                .padding(top = 10.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "跟着奇多多念",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                color = ScenarioPracticeColors.primaryText,
                style = ScenarioPracticeTypography.detailTitle.textStyle,
            )

            ScenarioPracticeDetailExerciseCard(
                sourceText = sourceText,
                matchedTokenIDs = matchedSourceTokenIDs,
                translatedText = translatedText,
                isSpeakerActive = isSpeakerActive,
                onPlayTapped = onPlayTapped,
            )
            // Two equal weighted spacers share any leftover height, one above and one below the
            // feedback view, so the feedback stays centered between the exercise card and the
            // bottom edge.
            Spacer(Modifier.weight(1f))

            ScenarioPracticeFollowReadingFeedbackView(
                isRecording = isRecording,
                showWaveform = showWaveform,
                result = result,
                waveformHeights = followReadingWaveformHeights,
            )
            Spacer(Modifier.weight(1f))
        }

        // Shown after the column, so it draws over the card's top-right corner; current and total
        // are printed unchanged, with no check on their range.
        ScenarioPracticeDetailProgressTab(current, total, Modifier.align(Alignment.TopEnd))
    }
}

/**
 * Inner card showing the tappable speaker icon, the source sentence with matched tokens in the
 * highlight color, a dashed divider and the translation.
 */
@Composable
private fun ScenarioPracticeDetailExerciseCard(
    sourceText: String,
    matchedTokenIDs: Set<Int>,
    translatedText: String,
    isSpeakerActive: Boolean,
    onPlayTapped: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                ScenarioPracticeColors.detailInnerCardBackground,
                RoundedCornerShape(16.dp),
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 16dp icon itself is the tap target for onPlayTapped; its tint switches between the
        // active and inactive speaker colors so the user can see when audio is playing.
        Image(
            painter = painterResource(AppArtwork.speakerWaveFill),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 8.dp)
                .size(16.dp)
                .appPlainClickable(onClick = onPlayTapped),
            colorFilter = ColorFilter.tint(
                if (isSpeakerActive) ScenarioPracticeColors.detailSpeakerActive
                else ScenarioPracticeColors.detailSpeakerInactive,
            ),
        )

        // Tokens whose IDs appear in matchedTokenIDs take detailMatchText and all other text takes
        // primaryText; an empty set draws the whole sentence in the normal color.
        ScenarioPracticeHighlightedText(
            text = sourceText,
            matchedTokenIDs = matchedTokenIDs,
            style = ScenarioPracticeTypography.detailSource.textStyle,
            color = ScenarioPracticeColors.primaryText,
            highlightColor = ScenarioPracticeColors.detailMatchText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
        )

        ScenarioPracticeDetailDashedDivider()
        // The divider is only 2dp tall, so this spacer together with the 4dp bottom padding on the
        // source text sets the gaps around it.
        Spacer(Modifier.height(6.dp))

        Text(
            text = translatedText,
            modifier = Modifier.fillMaxWidth(),
            color = ScenarioPracticeColors.tertiaryText,
            style = ScenarioPracticeTypography.detailTranslation.textStyle,
        )
    }
}

/**
 * Placeholder version of the exercise card: an icon block, two source-text lines, a divider bar
 * and two translation lines, where the shorter second line of each pair imitates a wrapped last
 * line.
 */
@Composable
private fun ScenarioPracticeDetailSkeletonExerciseCard() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                ScenarioPracticeColors.detailInnerCardBackground,
                RoundedCornerShape(16.dp),
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A 28dp square with a 14dp corner radius renders as a circle in place of the speaker
        // icon.
        AppSkeletonBlock(
            height = 28.dp,
            modifier = Modifier.padding(bottom = 12.dp),
            width = 28.dp,
            cornerRadius = 14.dp,
        )

        Column(
            modifier = Modifier.padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppSkeletonBlock(height = 30.dp, cornerRadius = 10.dp)
            AppSkeletonBlock(height = 30.dp, width = 224.dp, cornerRadius = 10.dp)
        }

        // A solid 2dp bar in the divider's own color stands in for the dashed divider, which is
        // also 2dp tall.
        AppSkeletonBlock(
            height = 2.dp,
            modifier = Modifier.padding(bottom = 12.dp),
            cornerRadius = 1.dp,
            color = ScenarioPracticeColors.detailDashedDivider,
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppSkeletonBlock(height = 22.dp, cornerRadius = 10.dp)
            AppSkeletonBlock(height = 22.dp, width = 176.dp, cornerRadius = 10.dp)
        }
    }
}

/**
 * Skeleton of the progress tab: the same size, shape and gradient as the real tab, with three
 * blocks standing in for the current number, the slash and the total.
 */
@Composable
private fun ScenarioPracticeDetailProgressTabSkeleton(modifier: Modifier = Modifier) {
    // Only the top-end and bottom-start corners are rounded: the top-end corner follows the card's
    // own 16dp corner and the bottom-start corner curves the tab's inner edge.
    val shape = RoundedCornerShape(topStart = 0.dp, topEnd = 16.dp, bottomEnd = 0.dp, bottomStart = 16.dp)
    Box(
        modifier = modifier
            .size(width = 72.dp, height = 34.dp)
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFFFFDD32), Color(0xFFFFE875)),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AppSkeletonBlock(height = 18.dp, width = 16.dp, cornerRadius = 6.dp)
            AppSkeletonBlock(height = 18.dp, width = 6.dp, cornerRadius = 6.dp)
            AppSkeletonBlock(height = 18.dp, width = 18.dp, cornerRadius = 6.dp)
        }
    }
}

/**
 * Counter tab that draws the current index and the slash in the primary style and the total in the
 * secondary, smaller style, for example 3/10.
 */
@Composable
private fun ScenarioPracticeDetailProgressTab(current: Int, total: Int, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(topStart = 0.dp, topEnd = 16.dp, bottomEnd = 0.dp, bottomStart = 16.dp)
    // The tab has a fixed 72 by 34dp size, so large numbers are not given extra room and wide text
    // may be cut off by the clip.
    Row(
        modifier = modifier
            .size(width = 72.dp, height = 34.dp)
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFFFFDD32), Color(0xFFFFE875)),
                ),
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(current.toString(), color = AppColors.textPrimary, style = AppTextStyles.bodyLargeMedium.textStyle)
        Text("/", color = AppColors.textPrimary, style = AppTextStyles.bodyLargeMedium.textStyle)
        Text(total.toString(), color = AppColors.textSecondary, style = AppTextStyles.body.textStyle)
    }
}

/**
 * Chooses the feedback beneath the exercise: with no result, a waveform and prompt while the
 * waveform is wanted, otherwise a success or failure picture with its message.
 */
@Composable
fun ScenarioPracticeFollowReadingFeedbackView(
    isRecording: Boolean,
    showWaveform: Boolean,
    result: ScenarioPracticeFollowReadingResult?,
    waveformHeights: List<Double>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (result) {
            // With no result and showWaveform false, nothing is emitted, so the column has zero
            // height and the weighted spacers around it in the main card absorb that space.
            null -> {
                if (showWaveform) {
                    // isRecording moves the bars and swaps the prompt text below; when not
                    // recording every bar rests at the minimum height.
                    ScenarioPracticeFollowReadingWaveform(isRecording, waveformHeights)
                    Text(
                        text = if (isRecording) "聆听中" else "请跟读",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        color = ScenarioPracticeColors.followReadingPromptText,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        style = ScenarioPracticeTypography.detailTranslation.textStyle,
                    )
                }
            }
            // Success and failure use the same 136dp image size and text style and differ only in
            // the image and message.
            ScenarioPracticeFollowReadingResult.Success -> {
                Image(
                    painter = painterResource(AppArtwork.scenePracticeSuccess),
                    contentDescription = null,
                    modifier = Modifier.size(136.dp),
                )
                Text(
                    text = "读对了，太棒了！",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    color = ScenarioPracticeColors.followReadingFeedbackText,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    style = ScenarioPracticeTypography.followReadingFeedback.textStyle,
                )
            }
            ScenarioPracticeFollowReadingResult.Failure -> {
                Image(
                    painter = painterResource(AppArtwork.scenePracticeFail),
                    contentDescription = null,
                    modifier = Modifier.size(136.dp),
                )
                Text(
                    text = "有点不对，再试试吧",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    color = ScenarioPracticeColors.followReadingFeedbackText,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    style = ScenarioPracticeTypography.followReadingFeedback.textStyle,
                )
            }
        }
    }
}

/**
 * Full-screen overlay shown once the practice is finished: a scrim with a centered picture and a
 * round close button that calls onClose.
 */
@Composable
fun ScenarioPracticeFinishDialogOverlay(onClose: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(ScenarioPracticeColors.finishDialogScrim)
            // Swallows taps so they don't reach the content behind the scrim.
            .appPlainClickable {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(ScenarioPracticeArtwork.finishDialogResId),
                contentDescription = null,
                modifier = Modifier.size(154.dp),
            )

            // RoundedCornerShape(50) is a 50 percent radius, so on this 32dp square it gives a
            // full circle; only this circle calls onClose, while taps elsewhere on the scrim are
            // absorbed.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(50))
                    .background(ScenarioPracticeColors.finishDialogCloseBackground)
                    .appPlainClickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                // This image has a content description, unlike the decorative ones, so
                // accessibility services can announce the close control.
                Image(
                    painter = painterResource(AppArtwork.xmark),
                    contentDescription = "关闭",
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(ScenarioPracticeColors.finishDialogCloseIcon),
                )
            }
        }
    }
}

/**
 * Row of vertical bars, scenarioPracticeFollowReadingSpectrumBandCount wide, whose heights follow
 * the heights list while active and animate to each new value.
 */
@Composable
fun ScenarioPracticeFollowReadingWaveform(
    isActive: Boolean,
    heights: List<Double>,
    modifier: Modifier = Modifier,
) {
    // The row is fixed at the configured maximum height with bars centered vertically, so changing
    // bar heights grow outward from the middle and do not move the layout below.
    Row(
        modifier = modifier.height(scenarioPracticeFollowReadingWaveformConfiguration.maximumHeight.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Heights are read by bar index as raw dp values; for example, with five bands and heights
        // [12.0, 30.0], bars 0 and 1 target 12dp and 30dp and bars 2 to 4 fall back to the minimum
        // height.
        repeat(scenarioPracticeFollowReadingSpectrumBandCount) { index ->
            val barHeight = if (isActive) {
                (heights.getOrNull(index)?.dp
                    ?: scenarioPracticeFollowReadingWaveformConfiguration.minimumHeight.dp)
            } else {
                scenarioPracticeFollowReadingWaveformConfiguration.minimumHeight.dp
            }
            // Each bar keeps its own animation state in call order, which holds as long as the
            // band count is constant; every new target eases in over 160 ms, so per-frame level
            // updates look smooth.
            val animatedHeight by animateDpAsState(
                targetValue = barHeight,
                animationSpec = tween(160),
                label = "scenarioPracticeWaveformBarHeight",
            )
            Box(
                modifier = Modifier
                    .width(8.dp)
                    .height(animatedHeight)
                    .clip(RoundedCornerShape(50))
                    .background(
                        ScenarioPracticeColors.detailActionBackground,
                        RoundedCornerShape(50),
                    ),
            )
        }
    }
}

/**
 * Bottom bar with three pill buttons: a previous button sized to its text, then play and next
 * splitting the remaining width equally.
 */
@Composable
fun ScenarioPracticeBottomActionBar(
    isPreviousMuted: Boolean,
    previousEnabled: Boolean,
    nextEnabled: Boolean,
    nextActionTitle: String,
    onPreviousTapped: () -> Unit,
    onPlayTapped: () -> Unit,
    onNextTapped: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val buttonShape = RoundedCornerShape(50)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // isPreviousMuted only changes this button's colors, while previousEnabled alone decides
        // whether taps reach onPreviousTapped, so the caller must set the two together to keep
        // look and behavior consistent.
        Box(
            modifier = Modifier
                .widthIn(min = 0.dp)
                .height(48.dp)
                .clip(buttonShape)
                .background(
                    if (isPreviousMuted) ScenarioPracticeColors.detailActionDisabledBackground
                    else ScenarioPracticeColors.detailActionMutedBackground,
                    buttonShape,
                )
                .border(
                    width = 1.dp,
                    color = ScenarioPracticeColors.detailActionMutedBorder,
                    shape = buttonShape,
                )
                .appPlainClickable(enabled = previousEnabled, onClick = onPreviousTapped),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "上一题",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = if (isPreviousMuted) ScenarioPracticeColors.detailActionTextDisabled else ScenarioPracticeColors.detailActionTextEmphasis,
                style = ScenarioPracticeTypography.detailAction.textStyle,
            )
        }

        // The play button has no enabled flag and always calls onPlayTapped.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(buttonShape)
                .background(ScenarioPracticeColors.detailActionBackground, buttonShape)
                .appPlainClickable(onClick = onPlayTapped),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "播放",
                color = ScenarioPracticeColors.primaryText,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                style = ScenarioPracticeTypography.detailAction.textStyle,
            )
        }

        // nextEnabled turns the tap handling on or off but does not change the button's colors;
        // the caller provides the label through nextActionTitle.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(buttonShape)
                .background(ScenarioPracticeColors.detailActionBackground, buttonShape)
                .appPlainClickable(enabled = nextEnabled, onClick = onNextTapped),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = nextActionTitle,
                color = ScenarioPracticeColors.primaryText,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                style = ScenarioPracticeTypography.detailAction.textStyle,
            )
        }
    }
}

/**
 * Horizontal dashed rule drawn on a 2dp canvas that spans the full width.
 */
@Composable
fun ScenarioPracticeDetailDashedDivider() {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(2.dp),
    ) {
        // The line runs through the vertical middle with a stroke as thick as the canvas, so it
        // fills the height; the pattern is 5dp dash then 7dp gap from phase 0, which at density 2
        // gives 10px dashes and 14px gaps repeating every 24px.
        drawLine(
            color = ScenarioPracticeColors.detailDashedDivider,
            start = Offset(0f, size.height / 2f),
            end = Offset(size.width, size.height / 2f),
            strokeWidth = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(
                    5.dp.toPx(),
                    7.dp.toPx(),
                ),
                0f,
            ),
        )
    }
}

/**
 * Draws text with some parts colored as matched: the segment builder decides where the breaks fall
 * and this function only colors the pieces.
 */
@Composable
fun ScenarioPracticeHighlightedText(
    text: String,
    matchedTokenIDs: Set<Int>,
    style: TextStyle,
    color: Color,
    highlightColor: Color,
    modifier: Modifier = Modifier,
) {
    // Segments are rebuilt from text and matchedTokenIDs on every recomposition; the displayed
    // string is the segment texts joined in order.
    val segments = ScenarioPracticeHighlightedTextRenderer.makeSegments(text, matchedTokenIDs)
    val annotated = buildAnnotatedString {
        segments.forEach { segment ->
            withStyle(
                SpanStyle(
                    color = if (segment.isHighlighted) highlightColor else color,
                ),
            ) {
                append(segment.text)
            }
        }
    }
    Text(
        text = annotated,
        modifier = modifier,
        style = style,
    )
}
