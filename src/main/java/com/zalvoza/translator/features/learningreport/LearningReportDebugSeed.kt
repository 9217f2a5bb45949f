package com.zalvoza.translator.features.learningreport

import kotlinx.coroutines.flow.StateFlow

/**
 * Debug seed accessor: exposes the current device serial and a function that
 * seeds a report for a given device.
 */
class LearningReportDebugSeed(
    val currentDeviceSn: StateFlow<String>,
    val seed: suspend (deviceSn: String) -> Unit,
)
