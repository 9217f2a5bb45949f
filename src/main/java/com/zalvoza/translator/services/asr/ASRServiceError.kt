/*
 * Typed failures the ASR service reports, each usable as an Exception; detail strings become the
 * message, and StartupInterrupted carries none.
 */
package com.zalvoza.translator.services.asr

sealed class ASRServiceError(message: String?) : Exception(message) {
    data class ConnectionFailed(val detail: String) : ASRServiceError(detail)
    data class AudioCaptureUnavailable(val detail: String) : ASRServiceError(detail)
    data object StartupInterrupted : ASRServiceError(message = null)
    data object StartRejected : ASRServiceError("语音识别启动失败，请稍后重试")
    data object NetworkUnavailable : ASRServiceError("当前网络不可用，请检查网络后重试")
}
