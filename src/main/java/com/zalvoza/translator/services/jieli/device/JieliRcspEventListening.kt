/*
 * Lets callers register and unregister an RCSP callback as a pair.
 */
package com.zalvoza.translator.services.jieli.device

import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback

interface JieliRcspEventListening {
    fun registerOnRcspCallback(callback: OnRcspCallback)

    fun unregisterOnRcspCallback(callback: OnRcspCallback)
}
