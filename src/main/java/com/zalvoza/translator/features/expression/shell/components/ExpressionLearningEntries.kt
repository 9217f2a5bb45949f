/*
 * Draws a row of three tappable learning cards and a layout that stacks that row over a history
 * area, both driven by a recording progress from 0 to 1. ExpressionLearningHistoryLayout animates
 * a boolean recording flag into that progress and hands it to its entries slot. It also publishes,
 * through LocalExpressionHistoryTopInset, the gap the history content sits below.
 * ExpressionLearningEntries shrinks the row from 64 to 32 design units as progress rises,
 * cross-fading idle icons into recording art and fading subtitles out. Sizes are design units
 * scaled by the measured width over a 343-unit design width.
 */
package com.zalvoza.translator.features.expression.shell.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvoza.translator.R
import com.zalvoza.translator.features.featureguide.FeatureGuidePage
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Built once at file level so every title in every card shares the same font family instance.
 */
private val EntryTitleFontFamily = FontFamily(Font(R.font.douyin_sans_bold))

/**
 * Static local, so a changed value recomposes the whole subtree under the provider rather than
 * only the readers. Outside ExpressionLearningHistoryLayout's provider it reads 0.dp.
 */
internal val LocalExpressionHistoryTopInset: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 0.dp }

@Composable
internal fun ExpressionLearningEntries(
    onOpenTextbooks: () -> Unit,
    onOpenListen: () -> Unit,
    onOpenGrowth: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hasUnreadGrowthReport: Boolean = false,
    onFeatureGuideEntryBoundsChanged: ((FeatureGuidePage, Rect) -> Unit)? = null,
    recordingProgress: Float = 0f
) {
    // Clamped so a spring overshoot or a bad caller value cannot yield a negative height, inverted
    // alpha or a negative corner radius below.
    val recording = recordingProgress.coerceIn(0f, 1f)
    val contentWidth = 343f
    // Interpolates linearly between the idle and recording heights: progress 0 gives 64, 0.5 gives
    // 48 and 1 gives 32 design units.
    val contentHeight = 64f - 32f * recording
    // Height follows width through the aspect ratio, so a 343dp-wide slot is 64dp tall when idle
    // and 32dp tall while recording.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(contentWidth / contentHeight)
    ) {
        // Converts design units to dp for this width; a 411.6dp-wide box gives a scale of 1.2,
        // making the idle row 76.8dp tall.
        val scale = maxWidth.value / contentWidth
        // Gaps are (343 − 336) / 2 = 3.5 design units each, leaving the three equal-weight cards
        // 112 units wide apiece.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(((contentWidth - 336f) / 2f * scale).dp),
            verticalAlignment = Alignment.Top
        ) {
            // These lists are parallel: titles.indices drives the loop and every other list is
            // read with the same index, so all must keep the same length and order.
            val titles = listOf("教材学习", "熏听资源", "成长报告")
            val subtitles = listOf("同步学教材", "随时磨耳朵", "学习看得见")
            val icons = listOf(
                R.drawable.home_entry_textbooks,
                R.drawable.home_entry_listen,
                R.drawable.home_entry_growth
            )
            val recordingIcons = listOf(
                R.drawable.home_entry_textbooks_recording,
                R.drawable.home_entry_listen_recording,
                R.drawable.home_entry_growth_recording
            )
            val backgrounds = listOf(
                Color(0xFFFEECB0),
                Color(0xFFCCF7C5),
                Color(0xFFCFF0FF)
            )
            // Per-card left inset for the text column, in design units before scaling.
            val textStartPaddings = listOf(9, 13, 12)
            val actions = listOf(onOpenTextbooks, onOpenListen, onOpenGrowth)
            titles.indices.forEach { index ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(contentHeight.dp * scale)
                        .onGloballyPositioned { coordinates ->
                            when (index) {
                                // Only the first and third cards report their window bounds to the
                                // feature guide; the middle card reports nothing. Bounds are
                                // re-sent on each layout pass, including every frame of the height
                                // animation.
                                0 -> FeatureGuidePage.Textbooks
                                2 -> FeatureGuidePage.GrowthReport
                                else -> null
                            }?.let { page ->
                                onFeatureGuideEntryBoundsChanged?.invoke(page, coordinates.boundsInWindow())
                            }
                        }
                        .semantics(mergeDescendants = true) { role = Role.Button }
                        .appPlainClickable(
                            enabled = enabled,
                            onClick = actions[index]
                        )
                        .clip(RoundedCornerShape((16f * recording * scale).dp))
                        .background(backgrounds[index].copy(alpha = recording))
                ) {
                    // requiredHeight pins the idle art at 64 design units even as the card
                    // shrinks, and the unbounded top-aligned wrap lets it overflow downward
                    // instead of squashing. It fades out as progress rises.
                    Image(
                        painter = painterResource(icons[index]),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(align = Alignment.Top, unbounded = true)
                            .requiredHeight((64f * scale).dp)
                            .alpha(1f - recording),
                        contentScale = ContentScale.Fit
                    )
                    // The recording art is stretched to the card's current size with FillBounds,
                    // so it distorts rather than crops, and fades in as the idle art fades out.
                    Image(
                        painter = painterResource(recordingIcons[index]),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .alpha(recording),
                        contentScale = ContentScale.FillBounds
                    )
                    // Unbounded wrap keeps the column at its natural height even when the card is
                    // shorter; the top padding eases from 8 to 5 design units as progress goes 0
                    // to 1.
                    Column(
                        modifier = Modifier
                            .wrapContentHeight(align = Alignment.Top, unbounded = true)
                            .padding(
                                start = (textStartPaddings[index] * scale).dp,
                                top = ((8f - 3f * recording) * scale).dp
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The title never fades, so it stays visible and announced in both states.
                        Text(
                            text = titles[index],
                            modifier = Modifier.height((22f * scale).dp),
                            color = Color.Black,
                            maxLines = 1,
                            style = TextStyle(
                                fontSize = (16f * scale).sp,
                                fontFamily = EntryTitleFontFamily,
                                lineHeight = (22f * scale).sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                        // The subtitle's semantics are cleared only at exactly 1, so during the
                        // animation it is still announced although mostly transparent.
                        Text(
                            text = subtitles[index],
                            modifier = Modifier
                                .height((15f * scale).dp)
                                .alpha(1f - recording)
                                .then(if (recording == 1f) Modifier.clearAndSetSemantics {} else Modifier),
                            color = Color(0x99252722),
                            maxLines = 1,
                            style = TextStyle(
                                fontSize = (10f * scale).sp,
                                lineHeight = (15f * scale).sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                    // The unread dot is tied to index 2, the growth card, and sits 4 design units
                    // in from its top-right corner.
                    if (index == 2 && hasUnreadGrowthReport) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(
                                    top = (4f * scale).dp,
                                    end = (4f * scale).dp
                                )
                                .size((7f * scale).dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFF4D4F))
                        )
                    }
                }
            }
        }
    }
}

/**
 * Clips the history content to the area below the entries and draws the entries on top, both
 * following the same animated progress.
 */
@Composable
internal fun ExpressionLearningHistoryLayout(
    recording: Boolean,
    modifier: Modifier = Modifier,
    entries: @Composable (progress: Float) -> Unit,
    history: @Composable () -> Unit
) {
    // A 220 ms tween turns the boolean flag into a float, so the entries and the history gap move
    // together frame by frame.
    val recordingProgress by animateFloatAsState(
        targetValue = if (recording) 1f else 0f,
        animationSpec = tween(durationMillis = 220),
        label = "learningEntriesRecording"
    )
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val sideInset = 32f
        val designContentWidth = 343f
        val designIdleHeight = 64f
        val designActiveHeight = 32f
        val designToHistoryGap = 6f
        val designHistoryGapReduction = 12f
        // Subtracts the 32dp side inset before scaling; coerceAtLeast keeps the ratio positive
        // when the box is narrower than the inset. A 375dp-wide box gives (375 − 32) / 343 = 1.
        val widthScale = (maxWidth - sideInset.dp).coerceAtLeast(1.dp) / designContentWidth.dp
        // Row height plus a fixed 18dp, minus the collapse: at scale 1 this is 64 + 6 + 12 = 82dp
        // idle and 82 − 32 = 50dp while recording.
        val toHistoryGap = (designIdleHeight * widthScale + designToHistoryGap + designHistoryGapReduction).dp -
            (designActiveHeight * widthScale * recordingProgress).dp
        // The shape builder works in pixels, so the gap is converted with the current density here
        // and captured by the cutout lambda.
        val toHistoryGapPx = with(LocalDensity.current) { toHistoryGap.toPx() }
        // Covers only the area below the entries row.
        val cutout = GenericShape { cutoutSize, _ ->
            addRect(
                androidx.compose.ui.geometry.Rect(
                    left = 0f,
                    top = toHistoryGapPx.coerceAtMost(cutoutSize.height),
                    right = cutoutSize.width,
                    bottom = cutoutSize.height
                )
            )
        }
        // History content can read this inset to offset its own layout so it starts below the
        // entries row.
        CompositionLocalProvider(LocalExpressionHistoryTopInset provides toHistoryGap) {
            // The clip hides anything history draws inside the gap, so content under the entries
            // row never shows through.
            Box(modifier = Modifier.fillMaxSize().clip(cutout)) {
                history()
            }
        }
        // Drawn after the history box so it stacks on top, and it is left unclipped by the cutout.
        entries(recordingProgress)
    }
}
