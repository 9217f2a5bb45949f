/*
 * Requests Bluetooth permission through the given system provider and returns its authorization
 * result unchanged.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.shared.permissions.BluetoothPermissionAuthorization
import com.zalvoza.translator.shared.permissions.SystemBluetoothPermissionProvider

suspend fun requestBluetoothPermissionAuthorization(
    provider: SystemBluetoothPermissionProvider,
): BluetoothPermissionAuthorization = provider.requestAuthorization()
