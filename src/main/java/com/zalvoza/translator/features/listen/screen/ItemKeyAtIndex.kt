package com.zalvoza.translator.features.listen.screen

/** Keeps lazy-list key identity assigned to the item rather than its index. */
internal class ItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
