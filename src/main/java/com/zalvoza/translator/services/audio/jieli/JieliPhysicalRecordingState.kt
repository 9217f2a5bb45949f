/*
 * Device-side recording state, as tracked by the capture state handler.
 */
package com.zalvoza.translator.services.audio.jieli

internal enum class JieliPhysicalRecordingState {
    Unknown,
    Working,
    Idle
}
