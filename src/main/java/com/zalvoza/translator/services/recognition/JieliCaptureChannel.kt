/*
 * Acquires capture for a generation into a caller-supplied Pcm16RingBuffer and returns a lease
 * that is later passed to releaseCapture; events arrive through onEvent tagged with their
 * generation.
 */
package com.zalvoza.translator.services.recognition

// JieliCaptureChannel 定义杰里设备音频采集的获取与释放接口。
interface JieliCaptureChannel {
    var onEvent: ((generation: Long, event: JieliCaptureEvent) -> Unit)?

    suspend fun acquireCapture(
        generation: Long,
        audioBuffer: Pcm16RingBuffer,
        spectrumBandCount: Int = 4
    ): JieliCaptureLease

    suspend fun releaseCapture(lease: JieliCaptureLease)
}
