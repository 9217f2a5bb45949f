/*
 * Two-valued reachability result passed between the monitors, the provider and the presenter.
 */
package com.zalvoza.translator.services.network

enum class NetworkReachabilityStatus {
    Available,
    Unavailable,
}
