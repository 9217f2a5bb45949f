/*
 * Persists the Bluetooth request flag as one boolean in SharedPreferences, so it survives new
 * instances that use the same preferences and key.
 */
package com.zalvoza.translator.shared.permissions

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesBluetoothPermissionRequestHistoryStore(
    private val sharedPreferences: SharedPreferences,
    private val key: String = defaultKey,
) : BluetoothPermissionRequestHistoryStoring {
    /**
     * Reads false until a mark has been written under this key.
     */
    override val hasRequestedBluetoothPermission: Boolean
        get() = sharedPreferences.getBoolean(key, false)

    override suspend fun markBluetoothPermissionRequested() {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following read already sees true.
        sharedPreferences.edit().putBoolean(key, true).apply()
    }

    companion object {
        const val defaultKey = "has-requested-bluetooth-permission"

        /**
         * Opens the private "bluetooth-permission" preferences and uses defaultKey.
         */
        fun default(context: Context): SharedPreferencesBluetoothPermissionRequestHistoryStore {
            val sharedPreferences =
                context.getSharedPreferences("bluetooth-permission", Context.MODE_PRIVATE)
            return SharedPreferencesBluetoothPermissionRequestHistoryStore(sharedPreferences)
        }
    }
}
