/*
 * Draws the single status row under the grid items, choosing from the load state: a tappable error
 * that retries, nothing while refreshing, a loading caption, the empty message or an optional end
 * message. A tap retries only when the live state is not busy and no request is pending. It then
 * stores GridRequest.Retry, launches retryAndClear on the given scope, and that helper resets the
 * shared slot to null when the retry ends.
 */
package com.zalvoza.translator.shared.refresh

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppTextStyles
import com.zalvoza.translator.shared.appPlainClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * loadState decides what is drawn, while currentState is read at tap time, so the guard sees the
 * latest isBusy value.
 */
@Composable
internal fun LazyGridItemScope.AppGridStatusItem(
    loadState: AppGridLoadState,
    currentState: State<AppGridLoadState>,
    scope: CoroutineScope,
    onRetry: suspend () -> Unit,
    items: List<Any?>,
    emptyMessage: String,
    endMessage: String?,
    request: MutableState<GridRequest?>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The branch order sets the priority: with isLoadingMore set and no items, the loading
        // caption shows, not emptyMessage.
        when {
            loadState.error != null -> Text(
                text = loadState.error,
                style = AppTextStyles.caption.textStyle,
                color = AppColors.textSecondary,
                modifier = Modifier.appPlainClickable {
                    if (!currentState.value.isBusy && request.value == null) {
                        setGridRequest(request, GridRequest.Retry)
                        scope.launch { retryAndClear(onRetry, request) }
                    }
                }
            )
            // While refreshing, only the empty padded box remains.
            loadState.isRefreshing -> Unit
            loadState.isLoadingMore -> Text(
                text = "加载中…",
                style = AppTextStyles.caption.textStyle,
                color = AppColors.textSecondary
            )
            items.isEmpty() -> Text(
                text = emptyMessage,
                style = AppTextStyles.caption.textStyle,
                color = AppColors.textSecondary
            )
            else -> endMessage?.let {
                // A null endMessage leaves the box blank.
                Text(
                    text = it,
                    style = AppTextStyles.caption.textStyle,
                    color = AppColors.textSecondary
                )
            }
        }
    }
}
