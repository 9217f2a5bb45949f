/*
 * Turns a list into index-based grid item content: invoke reads items[index] and renders it with
 * itemContent, so an index outside the list throws.
 */
package com.zalvoza.translator.shared.refresh

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class ItemsContentLambda(
  private val items: List<Any?>,
  private val itemContent: @Composable (Any?) -> Unit
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    itemContent(items[index])
  }
}
