/*
 * Turns a per-item span function into a per-index one: invoke reads items[index] and passes it,
 * with the span scope, to span; an index outside the list throws.
 */
package com.zalvoza.translator.shared.refresh

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemsSpanLookup(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(
    scope: LazyGridItemSpanScope,
    index: Int
  ): GridItemSpan = span(scope, items[index])
}
