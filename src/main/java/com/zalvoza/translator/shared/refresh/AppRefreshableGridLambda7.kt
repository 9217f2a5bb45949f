/*
 * Holds a fixed set of grid inputs as a function object that takes a LazyGridScope, so it can be
 * passed where grid content is expected. Each call hands those values, followed by the scope it
 * receives, to appRefreshableGridContent.
 */
package com.zalvoza.translator.shared.refresh

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Builds the grid content for a LazyGridScope from the captured values.
class AppRefreshableGridLambda7(
    private val items: List<Any?>,
    private val onLoadMore: suspend () -> Unit,
    private val emptyContent: @Composable (() -> Unit)?,
    private val loadState: AppGridLoadState,
    private val emptyMessage: String,
    private val itemContent: @Composable LazyGridItemScope.(Any?) -> Unit,
    private val request: MutableState<GridRequest?>,
    private val currentState: State<AppGridLoadState>,
    private val coroutineScope: CoroutineScope,
    private val onRetry: suspend () -> Unit,
    private val endMessage: String?
) : (LazyGridScope) -> Unit {
    /**
     * Nothing is stored between calls, so every call forwards the same captured values.
     */
    override fun invoke(lazyGridScope: LazyGridScope) {
        // The argument order must match appRefreshableGridContent exactly; onLoadMore and onRetry
        // share a type, so swapping them would still compile.
        appRefreshableGridContent(
            items,
    onLoadMore,
    emptyContent,
    loadState,
    emptyMessage,
    itemContent,
    request,
    currentState,
    coroutineScope,
    onRetry,
    endMessage,
    lazyGridScope,
        )
    }
}
