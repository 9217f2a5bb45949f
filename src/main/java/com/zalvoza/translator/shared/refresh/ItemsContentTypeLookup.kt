/*
 * Maps a grid index to a content type by passing items[index] to contentType.
 */
package com.zalvoza.translator.shared.refresh

private class ItemsContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
