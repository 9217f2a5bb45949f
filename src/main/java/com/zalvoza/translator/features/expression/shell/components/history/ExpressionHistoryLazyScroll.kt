/*
 * Scrolls a lazy history list to a bottom anchor item placed after the real entries, and measures
 * how far that bottom is from the viewport end. The distance comes from the visible item layout.
 * It uses the anchor's bottom edge if the anchor is laid out, else the last real item's bottom
 * plus a tail gap, else infinity. Animated scrolls move by that distance, or by an estimate when
 * neither item is visible. Non-animated scrolls jump straight to the anchor index.
 */
package com.zalvoza.translator.features.expression.shell.components.history

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.isActive

const val historyBottomAnchorKey = "expression-history-bottom-anchor"

private const val expressionHistoryScrollAnimationDurationMillis = 200
private val expressionHistoryScrollEasing = CubicBezierEasing(0.0f, 0.0f, 0.58f, 1.0f)

/**
 * The anchor sits right after the real items, so with 5 items at indices 0 to 4 it takes index 5.
 */
internal fun historyBottomAnchorIndex(itemCount: Int): Int = itemCount

internal fun historyDistanceToBottom(
    listState: LazyListState,
    anchorIndex: Int,
    lastRealItemIndex: Int,
    bottomTailPx: Int,
    autoScrollBehavior: ExpressionHistoryAutoScrollBehavior,
): Double {
    // Null here means neither the anchor nor the last real item is visible, which is reported as
    // infinitely far.
    val distance = listState.distanceToHistoryBottom(
        anchorIndex = anchorIndex,
        lastRealItemIndex = lastRealItemIndex,
        bottomTailPx = bottomTailPx,
    ) ?: return Double.POSITIVE_INFINITY

    return autoScrollBehavior.distanceToBottom(
        contentBottom = distance.toDouble(),
        viewportBottom = 0.0,
    )
}

/**
 * Returns true when the scroll finishes, and false when it is interrupted while the calling
 * coroutine stays active, such as when another scroll takes over the list.
 */
internal suspend fun LazyListState.scrollToHistoryBottom(
    anchorIndex: Int,
    lastRealItemIndex: Int,
    rowSpacingPx: Int,
    bottomTailPx: Int,
    animated: Boolean,
): Boolean =
    try {
        if (animated) {
            animateScrollBy(
                value = scrollDistanceToHistoryBottom(
                    anchorIndex = anchorIndex,
                    lastRealItemIndex = lastRealItemIndex,
                    rowSpacingPx = rowSpacingPx,
                    bottomTailPx = bottomTailPx,
                ),
                animationSpec = tween(
                    durationMillis = expressionHistoryScrollAnimationDurationMillis,
                    easing = expressionHistoryScrollEasing,
                ),
            )
        } else {
            scrollToItem(anchorIndex)
        }
        true
    } catch (exception: CancellationException) {
        // If the calling coroutine itself was cancelled, the exception is rethrown so that
        // coroutine still stops.
        if (!coroutineContext.isActive) {
            throw exception
        }
        false
    }

private data class ExpressionHistoryVisibleItemBounds(
    val index: Int,
    val offset: Int,
    val size: Int,
)

private fun expressionHistoryDistanceToBottom(
    anchorIndex: Int,
    lastRealItemIndex: Int,
    visibleItems: List<ExpressionHistoryVisibleItemBounds>,
    viewportEndOffset: Int,
    bottomTailPx: Int,
): Double {
    /**
     * Example: an anchor at offset 900 with size 20 and a viewport end of 880 leaves 40 pixels to
     * scroll.
     */
    val bottomAnchor = visibleItems.firstOrNull { item ->
        item.index == anchorIndex
    }
    if (bottomAnchor == null) {
        val lastRealItem = visibleItems.firstOrNull { item ->
            item.index == lastRealItemIndex
        } ?: return Double.POSITIVE_INFINITY

        // When the anchor is not laid out, the tail gap stands in for it: offset 700, size 150,
        // tail 30 and viewport end 880 give 0.
        return lastRealItem.offset.toDouble() + lastRealItem.size + bottomTailPx - viewportEndOffset
    }

    return bottomAnchor.offset.toDouble() + bottomAnchor.size - viewportEndOffset
}

private fun LazyListState.distanceToHistoryBottom(
    anchorIndex: Int,
    lastRealItemIndex: Int,
    bottomTailPx: Int,
): Float? {
    val layout = layoutInfo
    val distance = expressionHistoryDistanceToBottom(
        anchorIndex = anchorIndex,
        lastRealItemIndex = lastRealItemIndex,
        visibleItems = layout.visibleItemsInfo.map { item ->
            ExpressionHistoryVisibleItemBounds(
                index = item.index,
                offset = item.offset,
                size = item.size,
            )
        },
        viewportEndOffset = layout.viewportEndOffset,
        bottomTailPx = bottomTailPx,
    )

    // Infinity becomes null so that callers can pick their own fallback.
    return if (distance.isInfinite()) null else distance.toFloat()
}

private fun LazyListState.scrollDistanceToHistoryBottom(
    anchorIndex: Int,
    lastRealItemIndex: Int,
    rowSpacingPx: Int,
    bottomTailPx: Int,
): Float =
    distanceToHistoryBottom(
        anchorIndex = anchorIndex,
        lastRealItemIndex = lastRealItemIndex,
        bottomTailPx = bottomTailPx,
    ) ?: estimatedScrollDistanceToHistoryBottom(
        lastRealItemIndex = lastRealItemIndex,
        rowSpacingPx = rowSpacingPx,
        bottomTailPx = bottomTailPx,
    )

// Assumes the unseen last real item is as tall as the last visible item before it.
private fun LazyListState.estimatedScrollDistanceToHistoryBottom(
    lastRealItemIndex: Int,
    rowSpacingPx: Int,
    bottomTailPx: Int,
): Float {
    val layout = layoutInfo
    // A height of zero or less falls back to 1 pixel.
    val viewportHeight = layout.viewportSize.height
        .takeIf { height -> height > 0 }
        ?.toFloat()
        ?: 1.0f

    // If no real item before the last one is visible, the scroll moves one viewport height as a
    // step toward the bottom.
    val lastVisibleRealItem = layout.visibleItemsInfo
        .lastOrNull { item ->
            item.index < lastRealItemIndex
        }
        ?: return viewportHeight

    // The last visible item's height is added a second time as the guess; offset 600, size 200,
    // spacing 16, tail 24 and viewport end 800 give 240, and the result is never below 1.
    return max(
        1.0f,
        (
            lastVisibleRealItem.offset +
                lastVisibleRealItem.size +
                rowSpacingPx +
                lastVisibleRealItem.size +
                bottomTailPx -
                layout.viewportEndOffset
            ).toFloat(),
    )
}
