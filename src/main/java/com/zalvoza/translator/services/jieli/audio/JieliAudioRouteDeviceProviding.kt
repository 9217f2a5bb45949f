/*
 * Route device state is a StateFlow, so collectors always see a current value.
 */
package com.zalvoza.translator.services.jieli.audio

import kotlinx.coroutines.flow.StateFlow

/**
 * 提供路由设备状态，并负责刷新与关闭的生命周期端口。
 */
internal interface JieliAudioRouteDeviceProviding {
    val routeDeviceState: StateFlow<JieliAudioRouteDeviceState>
    fun refresh()
    fun close()
}
