/*
 * Wraps the native SDK calls the adapter makes; all methods except version return an Int status,
 * which the adapter treats as success only at 0.
 */
package com.zalvoza.translator.services.asr.funasr

import com.alibaba.idst.nui.INativeNuiCallback

interface AndroidNuiClient {
    fun version(): String
    fun initialize(callback: INativeNuiCallback, parameters: String): Int
    fun setParameters(parameters: String): Int
    fun startDialog(parameters: String): Int
    fun cancelDialog(): Int
    fun release(): Int
}
