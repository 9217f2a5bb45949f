/*
 * Turns Android's callback-based permission request into a suspend call. requestPermissions
 * returns at once when everything is granted; otherwise concurrent callers share one pending
 * CompletableDeferred guarded by lock, and only its creator starts the prompt through
 * launchSharedPermissionPrompt. The Activity must forward its onRequestPermissionsResult here,
 * which completes that deferred with a permission-to-granted map. Request history is delegated to
 * the store.
 */
package com.zalvoza.translator.shared.permissions

import android.app.Activity
import android.content.pm.PackageManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

public class ActivityBluetoothPermissionRequester(
  private val launcher: AndroidBluetoothPermissionLauncher,
  private val requestHistoryStore: BluetoothPermissionRequestHistoryStoring,
  private val requestCode: Int = DEFAULT_REQUEST_CODE,
  private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : AndroidBluetoothPermissionRequester {
  public constructor(
    activity: Activity,
    requestHistoryStore: BluetoothPermissionRequestHistoryStoring,
    requestCode: Int = DEFAULT_REQUEST_CODE,
  ) : this(
    launcher = ActivityBluetoothPermissionLauncher(activity),
    requestHistoryStore = requestHistoryStore,
    requestCode = requestCode,
  )

  override val sdkInt: Int
    get() = launcher.sdkInt

  override val hasRequestedBluetoothPermission: Boolean
    get() = requestHistoryStore.hasRequestedBluetoothPermission

  override fun isPermissionGranted(permission: String): Boolean =
    launcher.isPermissionGranted(permission)

  override suspend fun requestPermissions(permissions: List<String>): Map<String, Boolean> {
    // Fast path: no prompt and no pending request when all are already granted.
    if (permissions.all(::isPermissionGranted)) {
      return permissions.associateWith { true }
    }
    var isNewRequest = false
    // A caller arriving while a request is pending reuses it and receives that request's result
    // map, even if it asked for different permissions.
    val pending = synchronized(lock) {
      pendingRequest ?: CompletableDeferred<Map<String, Boolean>>().also { deferred ->
        pendingRequest = deferred
        isNewRequest = true
        // Clears the slot once finished so the next call starts a fresh request; the identity
        // check keeps a newer request from being cleared.
        deferred.invokeOnCompletion {
          synchronized(lock) {
            if (pendingRequest === deferred) {
              pendingRequest = null
            }
          }
        }
      }
    }
    // Only the caller that created the request launches the system prompt; others just await it.
    if (isNewRequest) {
      launchSharedPermissionPrompt(pending, mainDispatcher) {
        // Checked again because grants may have changed before the prompt block runs.
        if (permissions.all(::isPermissionGranted)) {
          pending.complete(permissions.associateWith { true })
        } else {
          try {
            launcher.requestBluetoothPermissions(permissions, requestCode)
          } catch (error: Throwable) {
            // The failure reaches every caller awaiting this deferred.
            pending.completeExceptionally(error)
          }
        }
      }
    }
    return pending.await()
  }

  override suspend fun markBluetoothPermissionRequested() {
    requestHistoryStore.markBluetoothPermissionRequested()
  }

  public fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
  ): Boolean {
    // False lets the Activity hand other request codes to other handlers.
    if (requestCode != this.requestCode) {
      return false
    }
    // Permissions ["A","B"] with grantResults [GRANTED, DENIED] give {A=true, B=false}; a missing
    // grant entry counts as false.
    val result = permissions.mapIndexed { index, permission ->
      permission to (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED)
    }.toMap()
    // With no pending request the result is dropped, yet the code is still reported as handled.
    synchronized(lock) { pendingRequest }?.complete(result)
    return true
  }

  public companion object {
    public const val DEFAULT_REQUEST_CODE: Int = 41017
  }
  /**
   * Guards every read and write of pendingRequest.
   */
  private val lock = Any()
  private var pendingRequest: CompletableDeferred<Map<String, Boolean>>? = null

}
