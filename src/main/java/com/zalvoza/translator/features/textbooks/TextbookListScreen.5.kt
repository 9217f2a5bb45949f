package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.refresh.AppGridLoadState
import com.zalvoza.translator.shared.refresh.AppRefreshableGrid
import kotlinx.coroutines.launch

// Lays out the refreshable grid of textbooks, its empty and error states,
// and the skeleton shown over it while the first page loads.
@Composable
private fun TextbookGrid(
    state: TextbookListState,
    gridState: LazyGridState,
    modifier: Modifier,
    onBook: (Textbook) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on state, so these callbacks stay the same across recompositions and are rebuilt only
    // when a different state object arrives.
    val onRefresh = remember(state) { state::refresh }
    val onLoadMore = remember(state) { state::loadMore }
    val onRetry = remember(state) { state::retry }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AppRefreshableGrid(
            items = state.books,
            itemKey = { it.id },
            loadState = AppGridLoadState(
                isRefreshing = state.isRefreshing,
                isLoadingMore = state.isLoadingMore,
                hasMore = state.hasMore,
                error = state.error,
            ),
            refreshToken = state.revision,
            onRefresh = onRefresh,
            onLoadMore = onLoadMore,
            onRetry = onRetry,
            emptyMessage = "没有找到相关内容，换一个试试吧~",
            contentModifier = Modifier.fillMaxSize().alpha(if (state.showsSkeleton) 0f else 1f).then(
                if (state.showsSkeleton) Modifier.clearAndSetSemantics { } else Modifier
            ),
            gridState = gridState,
            horizontalPadding = 14.dp,
            topPadding = 0.dp,
            bottomPadding = 24.dp,
            emptyContent = {
                TextbookEmptyState(
                    message = if (state.error != null) "教材加载失败，请稍后重试" else "没有找到相关内容，换一个试试吧~",
                    modifier = Modifier.padding(top = 63.dp),
                    onAction = if (state.error != null) { {
                        // Runs in the scope remembered above, which is cancelled when this grid
                        // leaves composition.
                        scope.launch {
                        state.retry()
                    }
                    } } else null,
                )
            },
        ) { book -> TextbookCard(book = book, onClick = { onBook(book) }) }
        // Drawn after the grid so it sits on top. The grid underneath is made transparent and
        // drops its semantics while the skeleton shows, so only the skeleton is seen and read by
        // accessibility services.
        if (state.showsSkeleton) TextbookGridSkeleton()
    }
}
