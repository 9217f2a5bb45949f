/*
 * Supplies the current wall-clock time in epoch milliseconds as a function value.
 */
package com.zalvoza.translator.features.listen

internal object ListenViewModelClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
