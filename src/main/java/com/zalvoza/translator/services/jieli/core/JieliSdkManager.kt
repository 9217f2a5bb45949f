/*
 * Wraps the process-wide RCSP controller behind the JieliSdkManaging interface. The create factory
 * builds one multi-device option that keeps unnamed devices, applies it to the shared controller,
 * and wraps that controller; the other two properties are read through it.
 */
package com.zalvoza.translator.services.jieli.core

import android.content.Context
import com.jieli.bluetooth.bean.BluetoothOption
import com.jieli.bluetooth.impl.JL_BluetoothManager
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl

/**
 * 基于 JL SDK 的连接管理器，对外提供 RCSPController 及其蓝牙管理器和 RCSP 操作对象。
 */
class JieliSdkManager private constructor(
    override val controller: RCSPController,
) : JieliSdkManaging {

    /**
     * The getter asks the controller on every read, so nothing is cached here.
     */
    override val bluetoothManager: JL_BluetoothManager
        get() = controller.bluetoothManager

    override val rcspOp: RcspOpImpl
        get() = controller.rcspOp

    companion object {
        /**
         * 初始化 SDK 依赖对象，并返回可复用的封装实例。
         */
        fun create(context: Context): JieliSdkManager {
            val option = BluetoothOption.createDefaultOption().apply {
                isUseMultiDevice = true
                isSkipNoNameDev = false
            }
            // Only the first call initialises the shared controller; later calls reapply the same
            // option to the existing instance.
            if (!RCSPController.isInit()) {
                RCSPController.init(context.applicationContext, option)
            } else {
                RCSPController.getInstance().configure(option)
            }
            return JieliSdkManager(RCSPController.getInstance())
        }
    }
}
