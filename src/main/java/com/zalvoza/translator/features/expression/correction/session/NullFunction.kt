/*
 * A function object that takes no arguments and always returns null.
 */
package com.zalvoza.translator.features.expression.correction.session

internal object NullFunction : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
