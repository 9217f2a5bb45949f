package com.zalvoza.translator.shared.permissions

import android.content.Context
import android.location.LocationManager
import android.os.Build

/**
 * Uses Android's location manager to tell whether location services are switched on.
 */
class SystemLocationService(
    private val context: Context,
) : LocationServiceProviding {
    // A device without a location manager reads as disabled. Before Android 9, either the GPS or
    // the network provider being on counts as enabled.
    override val isLocationServiceEnabled: Boolean
        get() {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return false
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        }
}
