/*
 * Checks and requests the RECORD_AUDIO runtime permission through an Activity; the request returns
 * at once, and its outcome arrives later in the activity's onRequestPermissionsResult, matched by
 * requestCode.
 */
package com.zalvoza.translator.services.audio.system

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

class ActivityMicrophonePermissionLauncher(
    private val activity: Activity,
) : AndroidMicrophonePermissionLauncher {
    override fun isMicrophonePermissionGranted(): Boolean =
        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    override fun requestMicrophonePermission(requestCode: Int) {
        @Suppress("DEPRECATION")
        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), requestCode)
    }
}
