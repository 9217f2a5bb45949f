/*
 * Lists the OTA states, from disconnection and update check through download, device upgrade,
 * reboot and the final outcome.
 */
package com.zalvoza.translator.services.jieli.ota

enum class JieliOtaAvailabilityKind {
    Disconnected,
    Checking,
    UpToDate,
    UpdateAvailable,
    LowBattery,
    Downloading,
    DownloadFailed,
    PreparingUpgrade,
    DeviceUpgrading,
    WaitingReconnect,
    Rebooting,
    Success,
    Failure,
    Cancelled,
}
