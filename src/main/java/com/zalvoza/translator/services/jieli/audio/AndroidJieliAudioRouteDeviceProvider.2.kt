package com.zalvoza.translator.services.jieli.audio

/**
 * 从 Android 音频输出事件选择当前活动路由地址。
 */
internal fun selectJieliAudioRouteAddress(
    mediaAttributeOutputs: List<JieliAudioRouteOutputCandidate> = emptyList(),
): String? {
    // An empty list yields null; a non-empty list can also yield null when no A2DP or SCO sink
    // carries a valid address.
    if (mediaAttributeOutputs.isNotEmpty()) {
        return selectObservedJieliAudioOutputAddress(mediaAttributeOutputs)
    }
    return null
}

/**
 * 在路由事件返回的设备快照中选择稳定地址。
 *
 * 只考虑作为输出端的 A2DP 与 SCO 设备，A2DP 优先，SCO 作为兜底。
 */
internal fun selectObservedJieliAudioOutputAddress(
    audioOutputs: List<JieliAudioRouteOutputCandidate>,
): String? {
    // sortedBy is stable, so same-type outputs keep input order, and an A2DP entry with a
    // placeholder address falls through to the next candidate.
    return audioOutputs
        .filter(JieliAudioRouteOutputCandidate::isSink)
        .filter {
            it.type == JieliAudioRouteOutputType.A2dp ||
                it.type == JieliAudioRouteOutputType.Sco
        }
        .sortedBy { output ->
            when (output.type) {
                JieliAudioRouteOutputType.A2dp -> 0
                JieliAudioRouteOutputType.Sco -> 1
                // Filtered out above; this branch only keeps the when exhaustive.
                JieliAudioRouteOutputType.Other -> 2
            }
        }.firstNotNullOfOrNull { output ->
            output.address.takeValidBluetoothRouteAddress()
        }
}

/** 丢弃空白地址以及归一化后全为 0 的占位地址。 */
internal fun String?.takeValidBluetoothRouteAddress(): String? =
    this
        ?.takeIf(String::isNotBlank)
        ?.takeIf { address ->
            normalizedBluetoothRouteAddress(address).let { normalized ->
                normalized.isNotBlank() && normalized.any { it != '0' }
            }
        }
