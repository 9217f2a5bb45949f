/*
 * Adapts an item-based content-type lambda into a lookup by position in a fixed item list.
 */
package com.zalvoza.translator.features.vocabularybook

internal class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
