/*
 * Holds every input of the refreshable grid body as a function object of shape (Composer, Int) ->
 * Unit, so the body can be run again later with identical values. Each call forwards those values,
 * followed by the composer and changed value it receives, to appRefreshableGridBody.
 */
package com.zalvoza.translator.shared.refresh

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Recomposes the grid body with the captured arguments.
class AppRefreshableGridLambda8(
    private val items: List<Any?>,
    private val onRefresh: suspend () -> Unit,
    private val loadState: AppGridLoadState,
    private val columns: Int,
    private val onLoadMore: suspend () -> Unit,
    private val onRetry: suspend () -> Unit,
    private val onEnd: suspend () -> Unit,
    private val emptyMessage: String,
    private val modifier: Modifier,
    private val gridState: LazyGridState,
    private val prefetchCount: Int,
    private val contentPaddingStart: Dp,
    private val contentPaddingTop: Dp,
    private val contentPaddingEnd: Dp,
    private val contentPaddingBottom: Dp,
    private val itemSpacing: Dp,
    private val endMessage: String?,
    private val maxLines: Int,
    private val emptyContent: @Composable (() -> Unit)?,
    private val itemContent: @Composable LazyGridItemScope.(Any?) -> Unit,
    private val firstIndex: Int,
    private val lastIndex: Int,
    private val repeatCount: Int
) : (Composer, Int) -> Unit {
    /**
     * Nothing is stored between calls; only composer and changed differ from call to call.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // The order must match appRefreshableGridBody exactly. The four suspend callbacks share
        // one type, as do the five Dp values and the six captured Int values, so a misplaced
        // argument would compile and quietly change behaviour.
        appRefreshableGridBody(
            items,
    onRefresh,
    loadState,
    columns,
    onLoadMore,
    onRetry,
    onEnd,
    emptyMessage,
    modifier,
    gridState,
    prefetchCount,
    contentPaddingStart,
    contentPaddingTop,
    contentPaddingEnd,
    contentPaddingBottom,
    itemSpacing,
    endMessage,
    maxLines,
    emptyContent,
    itemContent,
    firstIndex,
    lastIndex,
    repeatCount,
    composer,
    changed,
        )
    }
}
