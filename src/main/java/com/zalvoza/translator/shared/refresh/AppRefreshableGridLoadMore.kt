package com.zalvoza.translator.shared.refresh

import androidx.compose.runtime.MutableState

// Clears the pending request once loading finishes, whether it succeeded or failed.
internal suspend fun loadMoreAndClear(
    onLoadMore: suspend () -> Unit,
    request: MutableState<GridRequest?>
) {
    try {
        onLoadMore()
    } finally {
        // finally also runs on exception or cancellation, so request never stays set after a
        // failed load.
        setGridRequest(request, null)
    }
}
