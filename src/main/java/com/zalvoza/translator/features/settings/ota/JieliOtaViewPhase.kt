/*
 * Names the four phases an OTA upgrade view can be shown in.
 */
package com.zalvoza.translator.features.settings.ota

enum class JieliOtaViewPhase {
    UpToDate,
    UpdateAvailable,
    InProgress,
    Checking,
}
