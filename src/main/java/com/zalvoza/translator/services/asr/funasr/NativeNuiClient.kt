/*
 * Adapts the NativeNui SDK singleton to AndroidNuiClient by forwarding each call and returning the
 * SDK's integer status codes unchanged.
 */
package com.zalvoza.translator.services.asr.funasr

import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeNuiCallback
import com.alibaba.idst.nui.NativeNui

class NativeNuiClient(
    private val nui: NativeNui = NativeNui.GetInstance(),
) : AndroidNuiClient {
    /**
     * Initialization always uses warning-level logging and passes false as the last flag, and
     * startDialog always uses TYPE_P2T VAD mode.
     */
    override fun initialize(callback: INativeNuiCallback, parameters: String): Int =
        nui.initialize(callback, parameters, Constants.LogLevel.LOG_LEVEL_WARNING, false)

    override fun setParameters(parameters: String): Int = nui.setParams(parameters)

    override fun startDialog(parameters: String): Int =
        nui.startDialog(Constants.VadMode.TYPE_P2T, parameters)

    override fun cancelDialog(): Int = nui.cancelDialog()

    override fun release(): Int = nui.release()

    override fun version(): String = nui.version
}
