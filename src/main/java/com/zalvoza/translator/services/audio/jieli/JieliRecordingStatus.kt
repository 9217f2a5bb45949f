/*
 * Pairs the SDK's recording flag with the tracked physical device state.
 */
package com.zalvoza.translator.services.audio.jieli

internal data class JieliRecordingStatus(
    val sdkReportsRecording: Boolean,
    val deviceState: JieliPhysicalRecordingState
)
