package com.zalvoza.translator.services.jieli.audio

/** Framework 输出设备的纯数据快照，不绑定任何 Android API 类型。 */
internal data class JieliAudioRouteOutputCandidate(
    val type: JieliAudioRouteOutputType,
    val address: String?,
    val isSink: Boolean,
    val name: String? = null,
)
