/*
 * Adapts recoverExistingConnection to a () -> Boolean function and returns the service's result
 * unchanged.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionServicing

private class RecoverConnectionRef(
    private val target: JieliConnectionServicing,
) : () -> Boolean {
    override fun invoke(): Boolean = target.recoverExistingConnection()
}
