/*
 * Helpers for the foreground service. One combines the service types into the platform's
 * foreground-type bit mask. The other chooses the notification text. An empty set folds to 0,
 * which falls back to the connected-device type, so the mask is never zero.
 */
@file:JvmName("RecognitionForegroundServiceKt")

package com.zalvoza.translator.services.recognition

import android.content.pm.ServiceInfo

internal fun foregroundServiceTypeMask(
    serviceTypes: Set<RecognitionForegroundServiceType>,
): Int {
    return serviceTypes.fold(0) { mask, type ->
        mask or when (type) {
            RecognitionForegroundServiceType.ConnectedDevice -> {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            }
        }
    }.takeIf { it != 0 }
        ?: ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
}

internal fun notificationText(serviceTypes: Set<RecognitionForegroundServiceType>): String {
    return if (RecognitionForegroundServiceType.ConnectedDevice in serviceTypes) {
        "正在保持蓝牙设备和识别连接"
    } else {
        "正在保持实时识别连接"
    }
}
