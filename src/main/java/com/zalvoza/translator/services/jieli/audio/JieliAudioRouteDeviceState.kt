/*
 * Snapshot pairing the active route address, possibly null, with precise-readiness flag.
 */
package com.zalvoza.translator.services.jieli.audio

data class JieliAudioRouteDeviceState(
    val activeRouteAddress: String?,
    /**
     * 是否能够观察到精确的音频路由设备事件；默认支持。
     */
    val isPreciseRouteReadinessSupported: Boolean = true,
)
