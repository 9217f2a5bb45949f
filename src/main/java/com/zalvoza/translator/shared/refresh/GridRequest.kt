package com.zalvoza.translator.shared.refresh

/**
 * Kinds of grid request; refreshRequest sets the pending one back to null.
 */
enum class GridRequest {
  Refresh,
  More,
  Retry
}
