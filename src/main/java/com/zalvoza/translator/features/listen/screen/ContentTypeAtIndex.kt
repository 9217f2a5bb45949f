package com.zalvoza.translator.features.listen.screen

/** Resolves the lazy-list content type of the item at an index. */
internal class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
