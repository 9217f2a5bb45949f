package com.zalvoza.translator.services.audio.system

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/**
 * The RECORD_AUDIO permission: read from the Context, asked for through the requester when one is
 * given. Without a requester a missing permission stays missing.
 */
class SystemMicrophonePermission(
    private val context: Context,
    private val permissionRequester: SystemMicrophonePermissionRequester? = null,
) {
    fun isGranted(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    suspend fun request(): Boolean =
        isGranted() || permissionRequester?.requestMicrophonePermission() == true
}
