/*
 * Draws a full-screen dark overlay with a cutout around one feature entry, and above it a
 * swipeable guide page plus a footer for entering that feature or closing the guide.
 * FeatureGuideMask records its own window origin and shifts each entry's window bounds into local
 * coordinates. Those bounds feed both the cutout path and each pager page. The PagerState is
 * shared by the cutout, the pages, the footer's button and indicator, an auto-advance loop and a
 * drag listener. entryBounds must hold a Rect for every FeatureGuidePage, because getValue throws
 * NoSuchElementException on a missing key.
 */
package com.zalvoza.translator.features.featureguide

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.R
import com.zalvoza.translator.shared.appPlainClickable
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Used only by the auto-advance loop below, together with a symmetric ease-in-out curve.
 */
private const val AUTO_SWITCH_ANIMATION_MILLIS = 350

/**
 * Callers own the PagerState, and its page count must equal FeatureGuidePage.entries.size because
 * pager indices are used directly as enum ordinals.
 */
@Composable
internal fun FeatureGuideMask(
    entryBounds: Map<FeatureGuidePage, Rect>,
    pagerState: PagerState,
    onEnterFeature: (FeatureGuidePage) -> Unit,
    onDismiss: () -> Unit,
    autoSwitchEnabled: Boolean = true,
    autoSwitchIntervalMillis: Long = 3_500L,
    onManualSwipe: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Starts at zero and is filled by onGloballyPositioned after the first layout, so the first
    // frame uses untranslated bounds and the mask then recomposes with the real origin.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // Follows the settled page, so the cutout jumps to the next entry once a swipe passes the
    // midpoint rather than sliding with it.
    val currentPage = FeatureGuidePage.entries[pagerState.currentPage]
    // Entry bounds are in window coordinates; shift them into this mask's coordinates.
    val hole = entryBounds.getValue(currentPage).translate(-origin)
    val density = LocalDensity.current
    // Lets the long-running collector below always call the latest onManualSwipe without
    // restarting when the caller passes a new lambda.
    val manualSwipe by rememberUpdatedState(onManualSwipe)

    // Keyed on pagerState alone, so it keeps listening across recompositions; only drag starts are
    // reported, and other interactions are ignored.
    LaunchedEffect(pagerState) {
        pagerState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) {
                manualSwipe()
            }
        }
    }

    // Changing either key cancels the old loop and starts a new one. Each cycle waits the full
    // interval and then suspends through the 350 ms animation, so pages change about every 3850 ms
    // by default. The index wraps: with two pages, page 1 goes to (1 + 1) % 2 = 0. If a scroll is
    // already running, that tick is skipped and the next check comes a full interval later.
    LaunchedEffect(autoSwitchEnabled, autoSwitchIntervalMillis) {
        if (!autoSwitchEnabled) return@LaunchedEffect
        while (isActive) {
            delay(autoSwitchIntervalMillis)
            if (!pagerState.isScrollInProgress) {
                val nextPage = (pagerState.currentPage + 1) % FeatureGuidePage.entries.size
                pagerState.animateScrollToPage(nextPage, animationSpec = tween(
                    durationMillis = AUTO_SWITCH_ANIMATION_MILLIS,
                    easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f),
                ))
            }
        }
    }

    // Back dismisses the guide instead of reaching handlers further down.
    BackHandler(onBack = onDismiss)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                origin = coordinates.boundsInWindow().topLeft
            }
            .semantics { paneTitle = "新功能引导" }
            // Swallow taps so nothing underneath the mask reacts.
            .pointerInput(Unit) {
                detectTapGestures(onTap = {})
            },
    ) {
        // Design width is 375dp; scaling is capped at 1.2.
        val scale = (maxWidth.value / 375f).coerceAtMost(1.2f)
        // maxOf throws on an empty map, so at least one entry bound is required.
        val entriesBottom = entryBounds.values.maxOf { it.bottom }
        // Converts the lowest entry's window-pixel bottom into this box's dp space by removing the
        // origin first.
        val entriesBottomDp = with(density) { (entriesBottom - origin.y).toDp() }
        // The footer is a 42 button, a 34 indicator row and a 24 spacer, giving 100 scaled dp,
        // plus the fixed 48dp close button. Example at scale 1 with entries ending at 200dp and
        // maxHeight 700dp: 200 + 361 = 561, the limit is 700 - 148 - 24 = 528, so the pager is
        // 528dp tall.
        val footerHeight = (100 * scale).dp + 48.dp
        // The pager reaches below the lowest entry but never pushes the footer off screen.
        val pagerHeight = (entriesBottomDp + (361 * scale).dp)
            .coerceAtMost((maxHeight - footerHeight - 24.dp).coerceAtLeast(0.dp))

        // Drawn first so that the pager and footer sit on top of the dimming.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val overlayPath = Path().apply {
                // With even-odd filling, pixels inside both the full rectangle and the entry
                // outline count twice and stay unfilled, which leaves the entry visible through
                // the overlay.
                fillType = PathFillType.EvenOdd
                addRect(Rect(Offset.Zero, size))
                addPath(featureGuideEntryOutline(currentPage, hole))
            }
            drawPath(
                path = overlayPath,
                color = Color.Black.copy(alpha = 0.9f),
            )
        }
        // Each page is keyed by its enum value; the footer is offset by the same pagerHeight so it
        // starts exactly where the pager ends.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(pagerHeight),
            key = { page -> FeatureGuidePage.entries[page] },
        ) { index ->
            val pageContent = FeatureGuidePage.entries[index]
            // Each page receives its own entry's rect, so a page sliding in already points at its
            // own entry. The click box is enabled only on the settled current page, so it cannot
            // fire during a swipe.
            FeatureGuidePageContent(
                page = pageContent,
                rect = entryBounds.getValue(pageContent).translate(-origin),
                scale = scale,
                enabled = pagerState.currentPage == index && !pagerState.isScrollInProgress,
                onClick = { onEnterFeature(pageContent) },
            )
        }

        // Reads the current page when the click happens, so the button always opens the feature
        // that is on screen.
        FeatureGuideFooter(
            state = pagerState,
            scale = scale,
            onClick = { onEnterFeature(FeatureGuidePage.entries[pagerState.currentPage]) },
            onClose = onDismiss,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = pagerHeight),
        )
    }
}

/**
 * rect is in the caller's local pixel space; every position below is derived from it and from
 * scale, so the text, arrow and click box stay aligned with the cutout.
 */
@Composable
internal fun FeatureGuidePageContent(
    page: FeatureGuidePage,
    rect: Rect,
    scale: Float,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val density = LocalDensity.current
    // The edges are converted once, because offsets and padding need dp.
    val rectTop = with(density) { rect.top.toDp() }
    val rectBottom = with(density) { rect.bottom.toDp() }
    Box(modifier = Modifier.fillMaxSize()) {
        // The text sits 70 scaled dp above the entry's top and is clamped at zero. Example: with
        // rectTop 50dp at scale 1, 50 - 70 = -20, which clamps to 0.
        Text(
            text = "${page.title}上线啦！\n${page.description}",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = (16 * scale).dp)
                .offset(y = (rectTop - (70 * scale).dp).coerceAtLeast(0.dp))
                .width((237 * scale).dp),
            color = Color.White,
            style = TextStyle(
                fontSize = (14 * scale).sp,
                lineHeight = (21 * scale).sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        // The arrow is 32 scaled dp wide. For GrowthReport it starts 40 to the left, so its right
        // edge ends 8 before the entry; for Textbooks it starts 8 after the entry's right edge,
        // giving an 8 dp gap on either side.
        Image(
            painter = painterResource(
                if (page == FeatureGuidePage.GrowthReport) {
                    R.drawable.feature_guide_arrow_growth
                } else {
                    R.drawable.feature_guide_arrow_textbooks
                },
            ),
            contentDescription = null,
            modifier = Modifier
                .offset(
                    x = if (page == FeatureGuidePage.GrowthReport) {
                        with(density) { rect.left.toDp() } - (40 * scale).dp
                    } else {
                        with(density) { rect.right.toDp() } + (8 * scale).dp
                    },
                    y = rectTop,
                )
                .size((32 * scale).dp),
            contentScale = ContentScale.Fit,
        )
        // Clickable area placed exactly over the highlighted entry.
        Box(
            modifier = Modifier
                .offset(x = with(density) { rect.left.toDp() }, y = rectTop)
                .size(
                    width = with(density) { rect.width.toDp() },
                    height = with(density) { rect.height.toDp() },
                )
                .semantics {
                    // Gives the transparent box a label and a button role, since it has no visible
                    // content of its own.
                    contentDescription = page.title
                    role = Role.Button
                }
                .appPlainClickable(enabled = enabled, onClick = onClick),
        )
        // Starts below the entry. Scrolling keeps the illustration reachable when pagerHeight was
        // clamped short on small screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = rectBottom)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height((42 * scale).dp))
            Image(
                painter = painterResource(
                    if (page == FeatureGuidePage.GrowthReport) {
                        R.drawable.feature_guide_growth
                    } else {
                        R.drawable.feature_guide_textbooks
                    },
                ),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = (3.5f * scale).dp)
                    .size(
                        width = (305.5f * scale).dp,
                        height = (295 * scale).dp,
                    ),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height((24 * scale).dp))
        }
    }
}

/**
 * Stacks the enter button, page indicator and close button; its width comes from its content, and
 * the caller centres it.
 */
@Composable
private fun FeatureGuideFooter(
    state: PagerState,
    scale: Float,
    onClick: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val currentPage = FeatureGuidePage.entries[state.currentPage]
    // A fractional page position, e.g. 0.5 halfway through a swipe from page 0 to page 1.
    val position = state.currentPage + state.currentPageOffsetFraction
    Column(
        modifier = modifier
            // Horizontal drags on the footer must not reach the pager.
            .pointerInput(Unit) {
                // Consuming each change keeps footer drags from scrolling the pager.
                detectHorizontalDragGestures { change, _ -> change.consume() }
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(
                    width = (160 * scale).dp,
                    height = (42 * scale).dp,
                )
                .semantics {
                    contentDescription = "立即体验${currentPage.title}"
                    role = Role.Button
                }
                .appPlainClickable(
                    enabled = !state.isScrollInProgress,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.feature_guide_enter_button),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }

        Row(
            modifier = Modifier.height((34 * scale).dp),
            horizontalArrangement = Arrangement.spacedBy((4 * scale).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each dot widens toward its position. When settled on page 0, dot 0 is (25 + 6) = 31
            // scaled dp and dot 1 is 6. At position 0.5 both have progress 0.5 and are 18.5 each.
            FeatureGuidePage.entries.forEachIndexed { index, page ->
                val progress = (1f - abs(position - index)).coerceIn(0f, 1f)
                Box(
                    modifier = Modifier
                        .size(
                            width = ((25 * progress + 6) * scale).dp,
                            height = (6 * scale).dp,
                        )
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.4f))
                        .semantics {
                            contentDescription = "${page.title}，第 ${index + 1} 页，共 2 页"
                            // Uses the settled page, while the dot widths follow the live
                            // fractional position.
                            selected = state.currentPage == index
                        },
                )
            }
        }

        Spacer(Modifier.height((24 * scale).dp))
        // The outer box gives a 48dp touch target around the 24dp visible circle.
        Box(
            modifier = Modifier
                .size(48.dp)
                .semantics {
                    contentDescription = "关闭新功能引导"
                    role = Role.Button
                }
                .appPlainClickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .alpha(0.7f)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.4f))
                    .border(1.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_xmark),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        }
    }
}

/**
 * With no else branch, this when compiles only if FeatureGuidePage has exactly these two
 * constants. A new constant needs a branch here, in description, and in the image choices above.
 */
private val FeatureGuidePage.title: String
    get() = when (this) {
        FeatureGuidePage.GrowthReport -> "成长报告"
        FeatureGuidePage.Textbooks -> "教材学习"
    }

/**
 * Shown under the title in the page text; it must cover the same constants as title.
 */
private val FeatureGuidePage.description: String
    get() = when (this) {
        FeatureGuidePage.GrowthReport -> "每日掌握孩子学习表现，成长进步清晰可见"
        FeatureGuidePage.Textbooks -> "同步校内教材词汇，让孩子预习复习更高效"
    }
