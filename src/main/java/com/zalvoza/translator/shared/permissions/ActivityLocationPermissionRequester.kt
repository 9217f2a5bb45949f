/*
 * Requests location permissions through an Activity and suspends until the result arrives, so
 * overlapping callers share one prompt through a single pending deferred. The Activity must pass
 * its permission callback to onRequestPermissionsResult, which completes that deferred; request
 * history goes to the injected store.
 */
package com.zalvoza.translator.shared.permissions

import android.app.Activity
import android.content.pm.PackageManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class ActivityLocationPermissionRequester(
    private val launcher: AndroidLocationPermissionLauncher,
    private val requestHistoryStore: LocationPermissionRequestHistoryStoring,
    private val requestCode: Int = DEFAULT_REQUEST_CODE,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : AndroidLocationPermissionRequester {
    constructor(
        activity: Activity,
        requestHistoryStore: LocationPermissionRequestHistoryStoring,
        requestCode: Int = DEFAULT_REQUEST_CODE,
    ) : this(
        launcher = ActivityLocationPermissionLauncher(activity),
        requestHistoryStore = requestHistoryStore,
        requestCode = requestCode,
    )

    /**
     * Guards pendingRequest across callers, the completion handler and the result callback.
     */
    private val lock = Any()
    private var pendingRequest: CompletableDeferred<Map<String, Boolean>>? = null

    override val sdkInt: Int
        get() = launcher.sdkInt

    override fun isPermissionGranted(permission: String): Boolean {
        return launcher.isPermissionGranted(permission)
    }

    override suspend fun requestPermissions(permissions: List<String>): Map<String, Boolean> {
        // Any one grant skips the prompt, e.g. coarse granted and fine not gives {fine=false,
        // coarse=true}.
        if (permissions.any(::isPermissionGranted)) {
            return permissions.associateWith(::isPermissionGranted)
        }

        val (request, shouldStart) =
            synchronized(lock) {
                // A caller arriving while a request is pending joins it and receives that
                // request's map, keyed by the first caller's permission list.
                pendingRequest?.let { it to false }
                    ?: CompletableDeferred<Map<String, Boolean>>().also { deferred ->
                        pendingRequest = deferred
                        deferred.invokeOnCompletion {
                            synchronized(lock) {
                                // The identity check keeps a late completion from clearing a newer
                                // request; clearing lets the next call start a fresh one.
                                if (pendingRequest === deferred) {
                                    pendingRequest = null
                                }
                            }
                        }
                    } to true
            }

        if (shouldStart) {
            launchSharedPermissionPrompt(request, mainDispatcher) {
                // Rechecked so a grant obtained meanwhile completes the request without a prompt.
                if (permissions.any(::isPermissionGranted)) {
                    request.complete(permissions.associateWith(::isPermissionGranted))
                } else {
                    // A throwing launcher fails the shared request, so every waiting caller's
                    // await rethrows it.
                    runCatching {
                        launcher.requestLocationPermissions(
                            permissions = permissions,
                            requestCode = requestCode,
                        )
                    }.onFailure(request::completeExceptionally)
                }
            }
        }

        return request.await()
    }

    override val hasRequestedLocationPermission: Boolean
        get() = requestHistoryStore.hasRequestedLocationPermission

    override suspend fun markLocationPermissionRequested() {
        requestHistoryStore.markLocationPermissionRequested()
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != this.requestCode) {
            return false
        }

        // Pairs names with results by index; a missing result counts as denied, e.g. two names
        // with grantResults [0] give true, false.
        val results =
            permissions.indices.associate { index ->
                permissions[index] to (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED)
            }

        // Returns true even with no pending request; completing an already completed deferred has
        // no effect.
        synchronized(lock) { pendingRequest }?.complete(results)
        return true
    }

    companion object {
        const val DEFAULT_REQUEST_CODE = 41018
    }
}
