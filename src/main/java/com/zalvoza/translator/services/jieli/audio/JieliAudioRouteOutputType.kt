package com.zalvoza.translator.services.jieli.audio

/** 不依赖 Framework 的媒体输出分类。 */
internal enum class JieliAudioRouteOutputType {
    /**
     * Declaration order sets no priority; selection ranks A2dp before Sco explicitly.
     */
    A2dp,
    Sco,
    Other,
}
