/*
 * Signals failed audio generation; GenerationFailed passes its detail text through as the
 * exception message.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

/** 情景练习音频服务错误类，当 TTS 合成或音频生成失败时抛出。 */
sealed class ScenarioPracticeAudioServiceError(message: String) : Exception(message) {
    data class GenerationFailed(val detail: String) : ScenarioPracticeAudioServiceError(detail)
}
