/*
 * A key function that ignores the item it receives and always returns null.
 */
package com.zalvoza.translator.features.vocabularybook

internal object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null

}
