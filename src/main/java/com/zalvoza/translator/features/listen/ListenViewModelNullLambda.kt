/*
 * A shared no-argument function value that always returns null.
 */
package com.zalvoza.translator.features.listen

internal object ListenViewModelNullLambda : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
