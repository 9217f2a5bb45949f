/*
 * Reports and requests location permission from Android 6 (M) onwards. It asks for both coarse and
 * fine location, but only fine location decides authorization. Status is worked out again on each
 * read from the current grants and a stored "already asked" flag, and below M it is always
 * Authorized. A request records the flag first, then passes the result through the same
 * fine-location check used for status. The secondary constructor builds a default requester from a
 * Context and the SharedPreferences history store.
 */
package com.zalvoza.translator.shared.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Uses fine location as the permission that decides authorization.
 *
 * Runtime location permissions apply from Android 6 onwards.
 */
class SystemLocationPermissionProvider(
    private val requester: AndroidLocationPermissionRequester,
) : LocationPermissionProviding {
    constructor(
        context: Context,
        requestHistoryStore: LocationPermissionRequestHistoryStoring =
            SharedPreferencesLocationPermissionRequestHistoryStore.default(context),
        permissionRequester: AndroidLocationPermissionRequester? = null,
    ) : this(
        requester = permissionRequester ?: object : AndroidLocationPermissionRequester {
            override val sdkInt: Int = Build.VERSION.SDK_INT
            override val hasRequestedLocationPermission: Boolean
                get() = requestHistoryStore.hasRequestedLocationPermission

            override fun isPermissionGranted(permission: String): Boolean =
                context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

            // Maps each permission name to its current grant state from checkSelfPermission.
            override suspend fun requestPermissions(permissions: List<String>): Map<String, Boolean> =
                permissions.associateWith { permission -> isPermissionGranted(permission) }

            override suspend fun markLocationPermissionRequested() {
                requestHistoryStore.markLocationPermissionRequested()
            }
        },
    )

    override val authorization: LocationPermissionAuthorization
        get() = resolvedAuthorization()

    override suspend fun requestAuthorization(): LocationPermissionAuthorization {
        if (!requiresRuntimeLocationPermission || authorization == LocationPermissionAuthorization.Authorized) {
            return authorization
        }
        requester.markLocationPermissionRequested()
        val grantedPermissions = requester.requestPermissions(runtimeLocationPermissions)
        // Only the fine entry counts, so coarse true with fine false or missing gives Denied.
        return if (isAuthorized { permission -> grantedPermissions[permission] == true }) {
            LocationPermissionAuthorization.Authorized
        } else {
            LocationPermissionAuthorization.Denied
        }
    }

    private fun resolvedAuthorization(): LocationPermissionAuthorization {
        if (!requiresRuntimeLocationPermission) {
            return LocationPermissionAuthorization.Authorized
        }
        return if (isAuthorized(requester::isPermissionGranted)) {
            LocationPermissionAuthorization.Authorized
        } else if (requester.hasRequestedLocationPermission) {
            LocationPermissionAuthorization.Denied
        } else {
            LocationPermissionAuthorization.NotDetermined
        }
    }

    /**
     * The live status and the request result both go through this check, so changing the deciding
     * permission here changes both paths at once.
     */
    private fun isAuthorized(isGranted: (String) -> Boolean): Boolean {
        return isGranted(fineLocationPermission)
    }

    private val requiresRuntimeLocationPermission: Boolean
        get() = requester.sdkInt >= Build.VERSION_CODES.M

    companion object {
        val runtimeLocationPermissions = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

        const val coarseLocationPermission = Manifest.permission.ACCESS_COARSE_LOCATION
        const val fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION
    }
}
