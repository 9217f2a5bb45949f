/*
 * Keeps one boolean in SharedPreferences that records whether location access has been requested.
 * A missing key reads as false, and this class only ever writes true.
 */
package com.zalvoza.translator.shared.permissions

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists whether the app has already asked for location access.
 */
class SharedPreferencesLocationPermissionRequestHistoryStore(
    private val sharedPreferences: SharedPreferences,
    private val key: String = defaultKey,
) : LocationPermissionRequestHistoryStoring {
    override val hasRequestedLocationPermission: Boolean
        get() = sharedPreferences.getBoolean(key, false)

    override suspend fun markLocationPermissionRequested() {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the next read already returns true.
        sharedPreferences.edit().putBoolean(key, true).apply()
    }

    companion object {
        fun default(context: Context): SharedPreferencesLocationPermissionRequestHistoryStore =
            SharedPreferencesLocationPermissionRequestHistoryStore(
                sharedPreferences = context.getSharedPreferences("location-permission", Context.MODE_PRIVATE),
            )

        const val defaultKey: String = "has-requested-location-permission"
    }
}
