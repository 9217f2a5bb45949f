/*
 * Turns the Activity permission callback flow into a suspending call. If the permission is already
 * granted it returns true at once; otherwise concurrent callers share one pending
 * CompletableDeferred, only its creator launches the prompt, and all of them await the same
 * result. onRequestPermissionsResult, forwarded from the activity, completes that deferred, and
 * completion clears the slot so a later call starts a fresh request.
 */
package com.zalvoza.translator.services.audio.system

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.zalvoza.translator.shared.permissions.launchSharedPermissionPrompt

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class ActivityMicrophonePermissionRequester(
    private val launcher: AndroidMicrophonePermissionLauncher,
    private val requestCode: Int = DEFAULT_REQUEST_CODE,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : SystemMicrophonePermissionRequester {
    constructor(
        activity: Activity,
        requestCode: Int = DEFAULT_REQUEST_CODE,
    ) : this(
        launcher = ActivityMicrophonePermissionLauncher(activity),
        requestCode = requestCode,
    )

    private val lock = Any()
    private var pendingRequest: CompletableDeferred<Boolean>? = null

    override suspend fun requestMicrophonePermission(): Boolean {
        if (launcher.isMicrophonePermissionGranted()) {
            return true
        }

        var shouldRequest = false
        val request = synchronized(lock) {
            pendingRequest ?: CompletableDeferred<Boolean>().also { created ->
                pendingRequest = created
                // Clears the slot only if it still holds this deferred, so a newer request created
                // after it is not wiped out.
                created.invokeOnCompletion {
                    synchronized(lock) {
                        if (pendingRequest === created) {
                            pendingRequest = null
                        }
                    }
                }
                shouldRequest = true
            }
        }

        if (shouldRequest) {
            launchSharedPermissionPrompt(request, mainDispatcher) {
                if (launcher.isMicrophonePermissionGranted()) {
                    request.complete(true)
                } else {
                    // If launching the prompt throws, the shared deferred fails, so waiting
                    // callers get the exception instead of hanging.
                    runCatching {
                        launcher.requestMicrophonePermission(requestCode)
                    }.onFailure {
                        request.completeExceptionally(it)
                    }
                }
            }
        }

        return request.await()
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != this.requestCode) {
            return false
        }

        // Granted only if RECORD_AUDIO appears with a matching grant result; empty or short result
        // arrays give false.
        val granted = permissions.indices.any { index ->
            permissions[index] == Manifest.permission.RECORD_AUDIO &&
                grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
        }

        // Returns true for a matching code even when no request is pending, which marks the result
        // as handled.
        synchronized(lock) { pendingRequest }?.complete(granted)
        return true
    }

    companion object {
        const val DEFAULT_REQUEST_CODE: Int = 41016
    }
}
