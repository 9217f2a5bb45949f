package com.zalvoza.translator.shared.refresh

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Shows the pull indicator while the current refresh runs, then clears the pending request either way.
@Suppress("TooGenericExceptionCaught")
internal suspend fun refreshRequest(
  pull: AppGridPullState,
  currentRefresh: State<suspend () -> Unit>,
  request: MutableState<GridRequest?>
) {
  pull.syncRefreshing(value = true)
  try {
    currentRefresh.value()
  } catch (error: Throwable) {
    // Catching Throwable also catches coroutine cancellation, so the request and indicator are
    // reset and the same error is rethrown.
    request.value = null
    pull.syncRefreshing(value = false)
    throw error
  }
  request.value = null
  pull.syncRefreshing(value = false)
}
