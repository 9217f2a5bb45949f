/*
 * Turns a pull distance into a progress from 0 to 1, and from that progress derives the phase, the
 * hint text, the hint opacity and the area height. The pull area is drawn from those values.
 * rememberListenPullToRefreshState converts three Dp heights to pixels and keeps one
 * ListenPullToRefreshState until any of those pixel values changes. ListenPullArea reads the area
 * height, phase and progress from that state. Refreshing overrides every other case: the area is
 * at full height, the hint is fully opaque, and a spinner sits before the text.
 */
package com.zalvoza.translator.features.listen.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.zalvoza.translator.features.listen.styling.ListenColors
import com.zalvoza.translator.features.listen.styling.ListenMetrics
import com.zalvoza.translator.features.listen.styling.ListenTypography
import com.zalvoza.translator.shared.AppLoadingSpinner
import kotlin.math.roundToInt

// 下拉刷新区域渲染：提示文字在区域内居中；「加载中」前加旋转加载指示器。

// 下拉过程、松手瞬间、加载中提示主体（下拉即可刷新 / 松开立即刷新 / 加载中）。
const val ListenPullHint = "下拉即可刷新"
const val ListenReleaseHint = "松开立即刷新"
const val ListenRefreshingHint = "加载中"

// 提示开始出现时的下拉进度（占下拉全高的比例）。
const val ListenPullHintAppearProgress = 0.5f
// 提示从隐到现所经过的进度区间。
const val ListenPullHintFadeProgress = 0.15f

// 回弹时长（毫秒）。
private const val ListenPullSnapBackMillis = 200

/**
 * Returns pulled distance over full pull distance, clamped to 0..1. A zero or negative full
 * distance gives 0 instead of dividing by zero. Example: 150px of 200px gives 0.75, and 300px
 * gives 1.
 */
fun listenPullProgress(pullPx: Float, fullPullPx: Float): Float {
    if (fullPullPx <= 0f) return 0f
    return (pullPx / fullPullPx).coerceIn(0f, 1f)
}

// isCollapsing 为 true 时锁定为 Idle，不显示下拉提示。
fun listenPullPhase(progress: Float, isRefreshing: Boolean, isCollapsing: Boolean = false): ListenPullPhase = when {
    // The order of these checks matters: refreshing wins over collapsing, and collapsing wins over
    // progress, so no hint appears during a collapse even at full progress.
    isRefreshing -> ListenPullPhase.Refreshing
    isCollapsing -> ListenPullPhase.Idle
    // This phase needs progress of at least 1, and clamped progress reaches that only at a full
    // pull.
    listenShouldRefresh(progress) -> ListenPullPhase.ReadyToRelease
    progress > 0f -> ListenPullPhase.Pulling
    else -> ListenPullPhase.Idle
}

// 文字透明度：下拉到 ListenPullHintAppearProgress 才介入，ListenPullHintFadeProgress 内从隐到现；
// 加载中始终全显。
fun listenPullHintAlpha(progress: Float, isRefreshing: Boolean): Float = when {
    isRefreshing -> 1f
    // Example: progress 0.575 gives (0.575 - 0.5) / 0.15 = 0.5 opacity, and progress from 0.65
    // upward is fully opaque.
    progress <= ListenPullHintAppearProgress -> 0f
    else -> ((progress - ListenPullHintAppearProgress) / ListenPullHintFadeProgress).coerceIn(0f, 1f)
}

// 提示文字与阶段的对应（空闲时为 null，调用方据此不渲染画面）。
fun listenPullHint(phase: ListenPullPhase): String? = when (phase) {
    ListenPullPhase.Idle -> null
    ListenPullPhase.Pulling -> ListenPullHint
    ListenPullPhase.ReadyToRelease -> ListenReleaseHint
    ListenPullPhase.Refreshing -> ListenRefreshingHint
}

@Composable
fun rememberListenPullToRefreshState(
    restingHeight: Dp = ListenMetrics.pullAreaRestingHeight,
    areaHeight: Dp = ListenMetrics.pullAreaHeight,
    fullHeight: Dp = ListenMetrics.pullAreaHeight,
): ListenPullToRefreshState {
    val density = LocalDensity.current
    // 三个高度换算成像素后作为 remember 的键，任一变化即重建状态。
    val restingPx = with(density) { restingHeight.toPx() }
    val areaPx = with(density) { areaHeight.toPx() }
    val fullPx = with(density) { fullHeight.toPx() }
    return remember(restingPx, areaPx, fullPx) {
        // areaHeight becomes fullPx and fullHeight becomes fullPullPx; both default to the same
        // metric.
        ListenPullToRefreshState(restingPx = restingPx, fullPx = areaPx, fullPullPx = fullPx)
    }
}

// 区域高度取 state.areaHeightPx，提示文字在其中居中显示。
@Composable
fun ListenPullArea(state: ListenPullToRefreshState, modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .layout { measurable, constraints ->
                val areaPx = state.areaHeightPx.roundToInt()
                // The child is forced to exactly areaPx tall while keeping the parent's width
                // range, so the centred hint follows the current area height.
                val placeable = measurable.measure(
                    Constraints(
                        minWidth = constraints.minWidth,
                        maxWidth = constraints.maxWidth,
                        minHeight = areaPx,
                        maxHeight = areaPx,
                    ),
                )
                // The reported height is areaPx, so the space the area takes up changes with that
                // height.
                layout(placeable.width, areaPx) { placeable.place(0, 0) }
            },
        contentAlignment = Alignment.Center,
    ) {
        val phase = state.phase
        val hint = listenPullHint(phase)
        if (hint != null) Row(
            Modifier.graphicsLayer {
                // While refreshing, opacity is 1 whatever the progress.
                alpha = listenPullHintAlpha(state.progress, isRefreshing = phase == ListenPullPhase.Refreshing)
            },
            // 加载中时文案前加旋转指示器。
            horizontalArrangement = Arrangement.spacedBy(ListenMetrics.pullAreaSpinnerGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner is shown only in the Refreshing phase.
            if (phase == ListenPullPhase.Refreshing) AppLoadingSpinner(
                size = ListenMetrics.pullAreaSpinnerSize,
                color = ListenColors.pullAreaForeground,
            )
            Text(hint, color = ListenColors.pullAreaForeground, style = ListenTypography.chip.textStyle)
        }
    }
}

// 刷新中固定为全高，否则在静止高度与全高之间按进度线性插值。
fun listenPullAreaHeightPx(progress: Float, restingPx: Float, fullPx: Float, isRefreshing: Boolean): Float {
    if (isRefreshing) return fullPx
    // Example: resting 40px, full 120px, progress 0.5 gives 80px. Progress is not clamped here, so
    // a value outside 0..1 would give a height outside the two bounds.
    return (fullPx - restingPx) * progress + restingPx
}

/**
 * Applied to clamped progress, this is true only at exactly 1.
 */
fun listenShouldRefresh(progress: Float): Boolean = progress >= 1f
