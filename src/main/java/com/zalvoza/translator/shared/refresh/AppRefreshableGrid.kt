/*
 * Renders a fixed-column lazy grid with a pull-to-refresh header, automatic loading of more items
 * near the end, and one full-width status row for empty, error, loading and end states. One shared
 * request slot records whether a refresh or a load-more is in flight. The pull connection sets it
 * to Refresh, the near-end effect sets it to More, and the launched helpers receive the slot
 * itself. AppGridPullState holds the pull progress, which the header reads for its height, phase
 * and hint alpha. lastAutoLoadCount stops repeated auto-loads at the same item count until a
 * refresh or a scroll-to-top clears it.
 */
package com.zalvoza.translator.shared.refresh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppLoadingSpinner
import com.zalvoza.translator.shared.AppTextStyles
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun <T> AppRefreshableGrid(
    items: List<T>,
    key: (T) -> Any,
    loadState: AppGridLoadState,
    scrollToTopToken: Int,
    onRefresh: suspend () -> Unit,
    onLoadMore: suspend () -> Unit,
    onRetry: suspend () -> Unit,
    emptyMessage: String,
    modifier: Modifier = Modifier,
    gridState: LazyGridState = rememberLazyGridState(),
    columns: Int = 3,
    horizontalSpacing: Dp = 16.dp,
    verticalSpacing: Dp = 16.dp,
    horizontalPadding: Dp = 24.dp,
    pullTriggerDistance: Dp = 16.dp,
    bottomPadding: Dp = 16.dp,
    footerText: String? = null,
    nearEndThreshold: Int = columns * 2,
    emptyContent: (@Composable () -> Unit)? = null,
    itemContent: @Composable (T) -> Unit,
) {
    // require throws IllegalArgumentException for zero or negative values before any state is
    // remembered.
    require(columns > 0)
    require(nearEndThreshold > 0)

    val scope = rememberCoroutineScope()
    // The state object is kept as well as the delegate so the launched helpers can update the same
    // slot after this composition has moved on.
    val requestState = remember { mutableStateOf<GridRequest?>(null) }
    var request by requestState
    // Holds the item count at which the last automatic load fired; null means none is recorded.
    var lastAutoLoadCount by remember { mutableStateOf<Int?>(null) }
    // rememberUpdatedState lets the long-lived connection lambdas read the newest load state and
    // refresh callback without rebuilding the connection.
    val currentLoadState = rememberUpdatedState(loadState)
    val currentRefresh = rememberUpdatedState(onRefresh)
    val density = LocalDensity.current
    // Rebuilt when density or the trigger distance changes. The area rests at the trigger distance
    // and grows to 44.dp over 44.dp of finger travel.
    val pullState = remember(density, pullTriggerDistance) {
        AppGridPullState(
            restingPx = with(density) { pullTriggerDistance.toPx() },
            fullPx = with(density) { 44.dp.toPx() },
            travelPx = with(density) { 44.dp.toPx() },
        )
    }

    // Keyed only on pullState and gridState, so the closures below must read request and the load
    // state through state objects to stay current.
    val connection = remember(pullState, gridState) {
        pullState.connection(
            atTop = {
                gridState.firstVisibleItemIndex == 0 &&
                    gridState.firstVisibleItemScrollOffset == 0
            },
            enabled = { !currentLoadState.value.isBusy && request == null },
            onRefresh = {
                request = GridRequest.Refresh
                lastAutoLoadCount = null
                scope.launch {
                    // The state object, not its value, is passed, so the launched call shares the
                    // request slot that the enabled check reads.
                    refreshRequest(
                        pull = pullState,
                        currentRefresh = currentRefresh,
                        request = requestState,
                    )
                }
            },
        )
    }

    // Keyed on both flags, so the header shows refreshing as soon as a pull fires, before the
    // caller's loadState reports it, and keeps showing it while either flag is true.
    LaunchedEffect(loadState.isRefreshing, request == GridRequest.Refresh) {
        pullState.syncRefreshing(loadState.isRefreshing || request == GridRequest.Refresh)
    }

    // Starting from the current token means the first run of the effect below finds equal values
    // and does not scroll. Only later changes scroll, such as the token moving from 0 to 1.
    var previousScrollToken by remember { mutableIntStateOf(scrollToTopToken) }
    LaunchedEffect(scrollToTopToken) {
        if (previousScrollToken != scrollToTopToken) {
            previousScrollToken = scrollToTopToken
            // Cleared so that the same item count can trigger an automatic load again after
            // jumping to the top.
            lastAutoLoadCount = null
            gridState.scrollToItem(0)
        }
    }

    // derivedStateOf re-reads layout info on every scroll but only recomposes readers when the
    // boolean flips. The remember keys rebuild it when the captured size or threshold changes.
    val nearEnd by remember(items.size, nearEndThreshold, gridState) {
        derivedStateOf {
            appGridNearEnd(
                lastVisibleIndex = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index,
                itemCount = items.size,
                prefetchItems = nearEndThreshold,
            )
        }
    }

    LaunchedEffect(nearEnd, items.size, loadState, request, scrollToTopToken) {
        if (nearEnd &&
            loadState.canLoadMore(itemCount = items.size, requestInFlight = request != null) &&
            lastAutoLoadCount != items.size
        ) {
            lastAutoLoadCount = items.size
            // Set before launching so that the pull connection is disabled and canLoadMore sees a
            // request in flight on the effect's next run.
            request = GridRequest.More
            scope.launch {
                loadMoreAndClear(onLoadMore, request = requestState)
            }
        }
    }

    Column(modifier = modifier) {
        AppGridPullArea(pullState = pullState)
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .nestedScroll(connection),
            state = gridState,
            contentPadding = PaddingValues(
                start = horizontalPadding,
                end = horizontalPadding,
                bottom = bottomPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(verticalSpacing),
            horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
        ) {
            items(
                count = items.size,
                key = { index -> key(items[index]) },
            ) { index ->
                itemContent(items[index])
            }
            when {
                // An empty list with custom empty content shows it only when no refresh is active.
                // With no custom content, an empty list falls through to the status row below.
                items.isEmpty() && emptyContent != null -> {
                    if (!loadState.isRefreshing && request != GridRequest.Refresh) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            emptyContent()
                        }
                    }
                }
                // The status row appears for an error, an empty list, an ongoing load-more, or the
                // end of the data when footer text was given.
                loadState.error != null ||
                    items.isEmpty() ||
                    loadState.isLoadingMore ||
                    (!loadState.hasMore && footerText != null) -> {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        AppGridStatusItem(
                            loadState = loadState,
                            currentState = currentLoadState,
                            scope = scope,
                            onRetry = onRetry,
                            items = items,
                            emptyMessage = emptyMessage,
                            endMessage = footerText,
                            request = requestState,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Header strip whose height follows the pull state, showing a phase hint that fades with the
 * state's alpha.
 */
@Composable
private fun AppGridPullArea(pullState: AppGridPullState) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .layout { measurable, constraints ->
                val contentHeight = pullState.areaHeightPx.roundToInt().coerceAtMost(constraints.maxHeight)
                // The child is measured at exactly the pull height, capped at the parent's
                // maximum, and the layout reports that height, so the area grows and shrinks with
                // the pull.
                val placeable = measurable.measure(
                    Constraints(
                        minWidth = constraints.minWidth,
                        maxWidth = constraints.maxWidth,
                        minHeight = contentHeight,
                        maxHeight = contentHeight,
                    ),
                )
                layout(width = placeable.width, height = contentHeight) {
                    placeable.place(0, 0)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The Idle phase shows nothing at all. The Refreshing phase also shows a spinner before
        // its text.
        if (pullState.phase != AppGridPullPhase.Idle) {
            val phaseText = when (pullState.phase) {
                AppGridPullPhase.Pulling -> "下拉即可刷新"
                AppGridPullPhase.Ready -> "松开立即刷新"
                AppGridPullPhase.Refreshing -> "加载中"
                // Needed only to make the when exhaustive, since the outer check already excludes
                // Idle.
                AppGridPullPhase.Idle -> ""
            }
            // The alpha is read inside graphicsLayer, so pull changes update the drawing without
            // recomposing the row.
            Row(
                modifier = Modifier.graphicsLayer { alpha = pullState.hintAlpha },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (pullState.phase == AppGridPullPhase.Refreshing) {
                    AppLoadingSpinner(
                        size = 16.dp,
                        color = AppColors.textPrimary.copy(alpha = 0.45f),
                    )
                }
                Text(
                    text = phaseText,
                    color = AppColors.textPrimary.copy(alpha = 0.45f),
                    style = AppTextStyles.captionMedium.textStyle,
                )
            }
        }
    }
}
