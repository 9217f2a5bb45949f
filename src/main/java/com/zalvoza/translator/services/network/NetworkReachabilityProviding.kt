/*
 * Read-only view of reachability status, which the preflight presenter consults before network
 * work.
 */
package com.zalvoza.translator.services.network

interface NetworkReachabilityProviding {
    val currentStatus: NetworkReachabilityStatus
}
