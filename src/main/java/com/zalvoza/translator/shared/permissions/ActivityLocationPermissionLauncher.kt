/*
 * Adapter that checks and requests location permissions through the given Activity and reports the
 * running SDK level; results come back through the Activity's onRequestPermissionsResult.
 */
package com.zalvoza.translator.shared.permissions

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

public class ActivityLocationPermissionLauncher(
  private val activity: Activity,
) : AndroidLocationPermissionLauncher {
  override val sdkInt: Int
    get() = Build.VERSION.SDK_INT

  override fun isPermissionGranted(permission: String): Boolean =
    activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  override fun requestLocationPermissions(
    permissions: List<String>,
    requestCode: Int,
  ) {
    activity.requestPermissions(permissions.toTypedArray(), requestCode)
  }
}
