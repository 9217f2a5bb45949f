/*
 * Function object whose every call returns null as a Void? result.
 */
package com.zalvoza.translator.services.qiduoduo

internal object NullVoidSupplier : () -> Void? {
    override fun invoke(): Void? = null
}
