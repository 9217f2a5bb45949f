/*
 * Maps an index to a key by reading items[index] and applying key, which must return a non-null
 * value.
 */
package com.zalvoza.translator.features.textbooks

class TextbookItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
