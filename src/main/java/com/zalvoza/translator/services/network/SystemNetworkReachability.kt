/*
 * Adapts a NetworkPathMonitoring to NetworkReachabilityProviding. Construction installs a caching
 * handler and starts the monitor, and close() cancels the monitor.
 */
package com.zalvoza.translator.services.network

import java.io.Closeable

class SystemNetworkReachability(
    private val monitor: NetworkPathMonitoring,
) : NetworkReachabilityProviding, Closeable {
    @Volatile
    private var status: NetworkReachabilityStatus = monitor.currentStatus

    override val currentStatus: NetworkReachabilityStatus
        get() {
            // Each read asks the monitor directly, so the value cached by the handler is replaced
            // rather than returned.
            status = monitor.currentStatus
            return status
        }

    init {
        // The handler is installed before start(), so no pushed update is missed.
        monitor.pathUpdateHandler = { nextStatus -> status = nextStatus }
        monitor.start()
    }

    override fun close() {
        monitor.cancel()
    }
}
