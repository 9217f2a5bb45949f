/*
 * Lists the grid load requests; setGridRequest writes one into shared state, or null to clear it.
 */
package com.zalvoza.translator.shared.refresh

import androidx.compose.runtime.MutableState

enum class GridRequest {
  Refresh,
  More,
  Retry
}

internal fun setGridRequest(request: MutableState<GridRequest?>, value: GridRequest?) {
  request.value = value
}
