/*
 * Turns the state of the device's active network into log fields through Android's
 * ConnectivityManager. Missing information at any step returns early with a single transport
 * field.
 */
package com.zalvoza.translator.services.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.zalvoza.translator.shared.observability.AppLogField

/**
 * Returns only "unknown" when there is no context, service or capabilities, and "unavailable" when
 * there is no active network. Otherwise it returns three fields.
 */
internal fun networkFields(context: Context?): List<AppLogField> {
    val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return listOf(AppLogField.string("network_transport", "unknown"))

    val activeNetwork = connectivityManager.activeNetwork
        ?: return listOf(AppLogField.string("network_transport", "unavailable"))

    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        ?: return listOf(AppLogField.string("network_transport", "unknown"))

    // Names are joined in this fixed order. For example, Wi-Fi under a VPN gives "wifi,vpn", and a
    // network with none of these transports gives "other".
    val transport = buildList {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("bluetooth")
    }.joinToString(",").ifBlank { "other" }

    // Metered is the negation of NOT_METERED, so it is true whenever that capability is absent.
    return listOf(
        AppLogField.string("network_transport", transport),
        AppLogField.bool(
            "network_validated",
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        ),
        AppLogField.bool(
            "network_metered",
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        ),
    )
}
