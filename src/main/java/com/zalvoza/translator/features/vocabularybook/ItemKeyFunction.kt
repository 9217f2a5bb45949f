/*
 * Turns an item-based key lambda into one that takes a list position and reads the item there.
 */
package com.zalvoza.translator.features.vocabularybook

internal class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }

}
