package com.zalvoza.translator.services.audio.system

sealed class LocalMicrophoneCaptureError(message: String) : Exception(message) {
    data class InvalidInputFormat(
        val sampleRate: Double,
        val channelCount: Int,
    ) : LocalMicrophoneCaptureError("本机麦克风音频格式无效: sampleRate=$sampleRate channelCount=$channelCount")

    data class RecorderUnavailable(val detail: String) : LocalMicrophoneCaptureError(detail)
}
