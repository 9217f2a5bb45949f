/*
 * Capture events are limited to three cases (a spectrum snapshot, a recognition failure, or device
 * disconnection), so a when over them can be exhaustive.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot

// JieliCaptureEvent 是杰里音频采集链路上报的事件。
sealed interface JieliCaptureEvent {
    data class Spectrum(val spectrum: AudioSpectrumSnapshot) : JieliCaptureEvent

    data class Failed(val failure: RecognitionRuntimeFailure) : JieliCaptureEvent

    data object DeviceDisconnected : JieliCaptureEvent
}
