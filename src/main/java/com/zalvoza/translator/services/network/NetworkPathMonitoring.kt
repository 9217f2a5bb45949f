/*
 * Contract for a network status monitor that pushes changes to a handler. close() just calls
 * cancel(), so a monitor can be used with use blocks.
 */
package com.zalvoza.translator.services.network

import java.io.Closeable

interface NetworkPathMonitoring : Closeable {
    var pathUpdateHandler: ((NetworkReachabilityStatus) -> Unit)?

    var currentStatus: NetworkReachabilityStatus

    fun start()

    fun cancel()

    override fun close() {
        cancel()
    }
}
