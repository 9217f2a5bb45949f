/*
 * Reports and requests the Bluetooth scan and connect permissions, which count as needed only when
 * the requester's SDK level is Android 12 (S) or later. Authorization is worked out again on every
 * read from the current grants plus a stored "already asked" flag, and that flag is what separates
 * Denied from NotDetermined. A request sets the flag first and returns Authorized only if every
 * required permission comes back granted. The secondary constructor builds a default requester
 * from a Context and a SharedPreferences-backed history store.
 */
package com.zalvoza.translator.shared.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Android 12+ bluetooth permissions need scan and connect approval before the
 * app can talk to nearby devices.
 *
 * Older Android versions need no runtime Bluetooth permission dialogs.
 */
class SystemBluetoothPermissionProvider(
    private val requester: AndroidBluetoothPermissionRequester,
) : BluetoothPermissionProviding {
    constructor(
        context: Context,
        requestHistoryStore: BluetoothPermissionRequestHistoryStoring =
            SharedPreferencesBluetoothPermissionRequestHistoryStore.default(context),
        permissionRequester: AndroidBluetoothPermissionRequester? = null,
    ) : this(
        requester = permissionRequester ?: object : AndroidBluetoothPermissionRequester {
            // Read once when the requester is built, and the SDK check uses this value rather than
            // reading Build again.
            override val sdkInt: Int = Build.VERSION.SDK_INT
            override val hasRequestedBluetoothPermission: Boolean
                get() = requestHistoryStore.hasRequestedBluetoothPermission

            override fun isPermissionGranted(permission: String): Boolean =
                context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

            // Maps each permission name to its current grant state from checkSelfPermission, and
            // nothing else happens here.
            override suspend fun requestPermissions(permissions: List<String>): Map<String, Boolean> =
                permissions.associateWith { permission -> isPermissionGranted(permission) }

            override suspend fun markBluetoothPermissionRequested() {
                requestHistoryStore.markBluetoothPermissionRequested()
            }
        },
    )

    override val authorization: BluetoothPermissionAuthorization
        get() = resolvedAuthorization()

    override suspend fun requestAuthorization(): BluetoothPermissionAuthorization {
        if (!requiresRuntimeBluetoothPermission || authorization == BluetoothPermissionAuthorization.Authorized) {
            return authorization
        }
        // The flag is set before asking, so if requestPermissions throws, later reads report
        // Denied rather than NotDetermined.
        requester.markBluetoothPermissionRequested()
        val grantedPermissions = requester.requestPermissions(requiredRuntimePermissions)
        // A permission missing from the result map counts as not granted, so scan true with
        // connect false gives Denied.
        return if (requiredRuntimePermissions.all { permission -> grantedPermissions[permission] == true }) {
            BluetoothPermissionAuthorization.Authorized
        } else {
            BluetoothPermissionAuthorization.Denied
        }
    }

    private fun resolvedAuthorization(): BluetoothPermissionAuthorization {
        if (!requiresRuntimeBluetoothPermission) {
            return BluetoothPermissionAuthorization.Authorized
        }
        return if (requiredRuntimePermissions.all(requester::isPermissionGranted)) {
            BluetoothPermissionAuthorization.Authorized
        } else if (requester.hasRequestedBluetoothPermission) {
            BluetoothPermissionAuthorization.Denied
        } else {
            BluetoothPermissionAuthorization.NotDetermined
        }
    }

    private val requiresRuntimeBluetoothPermission: Boolean
        get() = requester.sdkInt >= Build.VERSION_CODES.S

    private val requiredRuntimePermissions: List<String>
        get() = if (requiresRuntimeBluetoothPermission) {
            androidTwelveRuntimePermissions
        } else {
            emptyList()
        }

    companion object {
        val androidTwelveRuntimePermissions = listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )

        const val bluetoothScanPermission = Manifest.permission.BLUETOOTH_SCAN
        const val bluetoothConnectPermission = Manifest.permission.BLUETOOTH_CONNECT
    }
}
