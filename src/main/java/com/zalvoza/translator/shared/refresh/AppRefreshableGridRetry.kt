package com.zalvoza.translator.shared.refresh

import androidx.compose.runtime.MutableState

// Clears the pending request once the retry finishes, whether it succeeded or failed.
internal suspend fun retryAndClear(
    onRetry: suspend () -> Unit,
    request: MutableState<GridRequest?>
) {
    try {
        onRetry()
    } finally {
        // This is cleared even on exception or cancellation. Otherwise request stays non-null and
        // the retry tap stays disabled.
        setGridRequest(request, null)
    }
}
