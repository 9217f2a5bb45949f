package com.zalvoza.translator.services.audio.system

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Never knows a volume: the percent stays null, so nothing prompts on it.
 */
object NoopAppMediaVolumeMonitor : AppMediaVolumeMonitoring {
    override val mediaVolumePercent: StateFlow<Int?> = MutableStateFlow<Int?>(null).asStateFlow()

    override fun refresh() = Unit

    override fun close() = Unit
}
