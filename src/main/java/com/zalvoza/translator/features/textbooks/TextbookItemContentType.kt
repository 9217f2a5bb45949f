/*
 * Turns an item-level content-type function into an index lookup over items, and an out-of-range
 * index throws from List.get.
 */
package com.zalvoza.translator.features.textbooks

class TextbookItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
