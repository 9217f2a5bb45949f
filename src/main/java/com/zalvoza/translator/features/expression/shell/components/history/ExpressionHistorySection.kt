/*
 * Shows an expression history list that follows new entries at its bottom. ExpressionHistoryPane
 * shows an empty-state view or a full-size box holding its content, and ExpressionHistorySection
 * draws the items in a LazyColumn followed by one empty keyed item. The section runs two
 * coroutines that share lastRenderedItems and distanceToBottom. One records the distance to the
 * bottom only after the latest list has been rendered. The other asks the auto-scroll behavior on
 * each new list whether to scroll, then records the list and scrolls with animation.
 * didLastItemLayoutChange reports whether the last item kept its key but changed its layout.
 */
package com.zalvoza.translator.features.expression.shell.components.history

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Rounded to whole pixels and passed as the row spacing when scrolling to the bottom.
 */
internal val expressionHistoryRowSpacing: Dp = 12.dp

/**
 * Converted to pixels once per density and given to the auto-scroll behavior as its threshold.
 */
private val expressionHistoryBottomThreshold: Dp = 40.dp

/**
 * Rounded to whole pixels and used both when measuring the distance and when scrolling.
 */
internal val expressionHistoryBottomTailHeight: Dp = 17.dp

@Composable
fun <Content> ExpressionHistoryPane(
    isEmpty: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Content,
) {
    // When empty, content is never called, and the value it returns is discarded in either case.
    if (isEmpty) {
        ExpressionHistoryEmptyStateView(modifier = modifier)
    } else {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun <Item : Any> ExpressionHistorySection(
    items: List<Item>,
    itemKey: (Item) -> Any,
    isLayoutEquivalent: (oldItem: Item, newItem: Item) -> Boolean,
    modifier: Modifier = Modifier,
    rowContent: @Composable (Item) -> Unit,
) {
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // Keyed on density, so a density change rebuilds autoScrollBehavior and restarts both effects
    // keyed on it.
    val bottomThreshold = remember(density) {
        with(density) { expressionHistoryBottomThreshold.toPx().toDouble() }
    }
    val autoScrollBehavior = remember(bottomThreshold) {
        ExpressionHistoryAutoScrollBehavior(
            bottomThresholdPx = bottomThreshold,
        )
    }
    // Starts empty, so the first list collected is compared against an empty previous list.
    var lastRenderedItems by remember { mutableStateOf(emptyList<Item>()) }
    // Stays infinite until the first measurement, so the first decision sees the list as far from
    // the bottom.
    var distanceToBottom by remember { mutableStateOf(Double.POSITIVE_INFINITY) }
    val bottomSpacingPx = remember(density) {
        with(density) { expressionHistoryRowSpacing.toPx().roundToInt() }
    }
    val bottomTailHeightPx = remember(density) {
        with(density) { expressionHistoryBottomTailHeight.toPx().roundToInt() }
    }
    // These let the long-running effects read the newest list and lambdas without restarting.
    val latestItems by rememberUpdatedState(items)
    val latestItemKey by rememberUpdatedState(itemKey)
    val latestIsLayoutEquivalent by rememberUpdatedState(isLayoutEquivalent)

    LaunchedEffect(listState, bottomTailHeightPx, autoScrollBehavior) {
        // Distance is only measured once the current items have been rendered.
        snapshotFlow {
            // Uses list equality, so until the second effect records a changed list this emits
            // null and the collector keeps the old distance.
            if (latestItems != lastRenderedItems) {
                null
            } else {
                historyDistanceToBottom(
                    listState = listState,
                    anchorIndex = historyBottomAnchorIndex(latestItems.size),
                    lastRealItemIndex = latestItems.lastIndex,
                    bottomTailPx = bottomTailHeightPx,
                    autoScrollBehavior = autoScrollBehavior,
                )
            }
        }
            .collect { nextDistance ->
                if (nextDistance != null) {
                    distanceToBottom = nextDistance
                }
            }
    }

    // snapshotFlow emits only when the list differs from its last emitted value, so an equal list
    // does not trigger a decision.
    LaunchedEffect(listState, autoScrollBehavior) {
        snapshotFlow { latestItems }
            .collect { renderedItems ->
                val shouldScroll = autoScrollBehavior.shouldScrollAfterUpdate(
                    previousItems = lastRenderedItems,
                    renderedItems = renderedItems,
                    itemKey = latestItemKey,
                    isLayoutEquivalent = latestIsLayoutEquivalent,
                    distanceToBottom = distanceToBottom,
                )
                // Set after the decision, which therefore compares against the previous list and
                // distance, and this also lets the first effect measure again.
                lastRenderedItems = renderedItems
                if (shouldScroll) {
                    listState.scrollToHistoryBottom(
                        anchorIndex = historyBottomAnchorIndex(renderedItems.size),
                        lastRealItemIndex = renderedItems.lastIndex,
                        rowSpacingPx = bottomSpacingPx,
                        bottomTailPx = bottomTailHeightPx,
                        animated = true,
                    )
                }
            }
    }

    // Disables the overscroll effect for the list.
    CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.Top,
        ) {
            itemsIndexed(
                items = items,
                key = { _, item -> itemKey(item) },
            ) { _, item ->
                rowContent(item)
            }

            // Empty trailing row with a fixed key, at index items.size after every real row.
            item(key = historyBottomAnchorKey) {
            }
        }
    }
}

/**
 * Example: old [x] and new [x'] with the same key, where isLayoutEquivalent returns false, gives
 * true. Different keys, or an empty list on either side, give false.
 */
internal fun <Item> didLastItemLayoutChange(
    oldItems: List<Item>,
    newItems: List<Item>,
    itemKey: (Item) -> Any,
    isLayoutEquivalent: (oldItem: Item, newItem: Item) -> Boolean,
): Boolean {
    val oldItem = oldItems.lastOrNull() ?: return false
    val newItem = newItems.lastOrNull() ?: return false
    if (itemKey(oldItem) != itemKey(newItem)) {
        return false
    }

    return !isLayoutEquivalent(oldItem, newItem)
}
