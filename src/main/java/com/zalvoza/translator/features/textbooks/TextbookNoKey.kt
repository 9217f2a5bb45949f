/*
 * A key function that ignores its item and always returns null.
 */
package com.zalvoza.translator.features.textbooks

object TextbookNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
