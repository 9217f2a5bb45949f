package com.zalvoza.translator.services.jieli.ota

import android.content.Context
import com.jieli.bluetooth.standin.StandInEarphone
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging
import java.io.File

/**
 * Firmware transfer to the connected earphone: setFirmwareFile picks the package, startOTA sends it
 * and reports through the callback, cancelOTA stops a running transfer (onCancelOTA). The transfer
 * runs on the earphone's link that sdkManager holds (here the stand-in earphone).
 */
class AppBluetoothOtaManager(
    private val context: Context,
    private val sdkManager: JieliSdkManaging,
) {
    private var firmwareFile: File? = null

    fun setFirmwareFile(file: File) {
        firmwareFile = file
    }

    /** Without a firmware file set, the callback gets onError and nothing is sent. */
    fun startOTA(callback: IUpgradeCallback) {
        val file = firmwareFile
        if (file == null) {
            callback.onError(BaseError(1, 2, "firmware file not set"))
            return
        }
        StandInEarphone.upgradeFirmware(file, callback)
    }

    fun cancelOTA() {
        StandInEarphone.cancelUpgrade()
    }
}
