/*
 * Tracks whether the device has an active network with the internet capability, using Android's
 * ConnectivityManager. start() registers the callback for internet-capable networks. Each callback
 * event goes through update(), which stores the status and then notifies pathUpdateHandler.
 * Reading currentStatus queries the system afresh instead of returning what the callback stored.
 * cancel() unregisters the callback.
 */
package com.zalvoza.translator.services.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class AndroidNetworkPathMonitor(context: Context) : NetworkPathMonitoring {
    override var pathUpdateHandler: ((NetworkReachabilityStatus) -> Unit)? = null

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            update(NetworkReachabilityStatus.Available)
        }

        override fun onLost(network: Network) {
            // The status is recomputed here rather than set to Unavailable, because another active
            // network may still provide internet after this one is lost.
            update(makeCurrentStatus())
        }

        override fun onUnavailable() {
            update(NetworkReachabilityStatus.Unavailable)
        }
    }

    @Volatile
    private var lastKnownStatus: NetworkReachabilityStatus = makeCurrentStatus()

    override var currentStatus: NetworkReachabilityStatus
        get() {
            // Every read overwrites the stored value with a fresh query. A status written through
            // the setter or by update() therefore lasts only until the next read.
            lastKnownStatus = makeCurrentStatus()
            return lastKnownStatus
        }
        set(value) {
            lastKnownStatus = value
        }

    override fun start() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
    }

    override fun cancel() {
        // runCatching swallows the exception that unregistering throws when the callback is not
        // registered, for example if cancel runs before start or runs twice.
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
    }

    private fun update(status: NetworkReachabilityStatus) {
        currentStatus = status
        pathUpdateHandler?.invoke(status)
    }

    private fun makeCurrentStatus(): NetworkReachabilityStatus {
        // Any missing piece yields Unavailable: no active network, unknown capabilities, or no
        // internet capability.
        val network = connectivityManager.activeNetwork ?: return NetworkReachabilityStatus.Unavailable
        val capabilities = connectivityManager.getNetworkCapabilities(network)
            ?: return NetworkReachabilityStatus.Unavailable
        return if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            NetworkReachabilityStatus.Available
        } else {
            NetworkReachabilityStatus.Unavailable
        }
    }
}
