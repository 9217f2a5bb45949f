package com.zalvoza.translator.services.audio.system

import kotlinx.coroutines.flow.StateFlow

/**
 * Media volume as 0..100, or null while it is unknown or does not apply (e.g. no Bluetooth output).
 */
interface AppMediaVolumeMonitoring {
    val mediaVolumePercent: StateFlow<Int?>

    fun refresh()

    /**
     * False when the device keeps media volume fixed, so asking the user to raise it is pointless.
     */
    fun isMediaVolumeAdjustable(): Boolean = true

    fun close()
}
