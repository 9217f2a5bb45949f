/*
 * Builds configuration objects for the translation, speech-synthesis, language-detection,
 * language-model and moderation services. Each factory combines caller-supplied keys with fixed
 * models, voices and endpoints kept as constants. No factory holds state, so they can be called in
 * any order. The two language-model factories share one helper that derives the chat-completions
 * URL from a base URL.
 */
package com.zalvoza.translator.services

import com.zalvoza.translator.services.llm.contentmoderation.ContentModerationConfiguration
import com.zalvoza.translator.services.llm.correctionllm.CorrectionLLMConfiguration
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMConfiguration
import com.zalvoza.translator.services.mt.AliMTLanguageDetectionConfiguration
import com.zalvoza.translator.services.mt.MTConfiguration
import com.zalvoza.translator.services.tts.PrimaryTTSConfiguration
import com.zalvoza.translator.services.tts.TTSConfiguration

object AIServiceConfiguration {
    const val defaultMTModel = "qwen-mt-flash"
    const val defaultMTEndpoint = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions"

    const val defaultTTSModel = "cosyvoice_tts"
    const val defaultTTSVoice = "longxing_v3"

    const val defaultPrimaryTTSEndpoint = "https://openspeech.bytedance.com/api/v3/tts/unidirectional"
    const val defaultPrimaryTTSResourceID = "seed-tts-2.0"
    const val defaultPrimaryTTSSpeaker = "zh_female_kailangjiejie_uranus_bigtts"

    const val defaultCorrectionLLMModel = "translator_correction_llm"
    const val defaultScenarioPracticeLLMModel = "translator_practice_llm"

    const val defaultContentModerationEndpoint = "https://llm-gateway.example/llm/v1/chat/completions"

    /**
     * Every trailing slash is removed before the path is appended, so a base of "gw/v1" or
     * "gw/v1//" both yield "gw/v1/chat/completions"; slashes elsewhere are kept.
     */
    fun makeLiteLLMChatCompletionsEndpoint(baseUrl: String): String {
        return "${baseUrl.trimEnd('/')}/chat/completions"
    }

    /**
     * Only the key and endpoint vary per call; format, sample rate, volume, speed, pitch and
     * stream mode are fixed literals shared by every caller.
     */
    fun makeTTSConfiguration(apiKey: String, endpoint: String): TTSConfiguration {
        return TTSConfiguration(
            apiKey = apiKey,
            model = defaultTTSModel,
            endpoint = endpoint,
            voice = defaultTTSVoice,
            responseFormat = "wav",
            sampleRate = 24000,
            volume = 100,
            speed = 1.0,
            pitchRate = 1.0,
            streamFormat = "audio"
        )
    }

    /**
     * Unlike the other speech factory, the endpoint is fixed rather than passed in, and output is
     * mp3 rather than wav at the same 24000 sample rate.
     */
    fun makePrimaryTTSConfiguration(apiKey: String): PrimaryTTSConfiguration {
        return PrimaryTTSConfiguration(
            apiKey = apiKey,
            endpoint = defaultPrimaryTTSEndpoint,
            resourceID = defaultPrimaryTTSResourceID,
            defaultSpeaker = defaultPrimaryTTSSpeaker,
            outputFormat = "mp3",
            sampleRate = 24000
        )
    }

    /**
     * Model and endpoint come from the constants above; only the key varies.
     */
    fun makeMTConfiguration(apiKey: String): MTConfiguration {
        return MTConfiguration(
            apiKey = apiKey,
            model = defaultMTModel,
            endpoint = defaultMTEndpoint
        )
    }

    fun makeAliMTLanguageDetectionConfiguration(
        accessKeyID: String,
        accessKeySecret: String,
        endpoint: String
    ): AliMTLanguageDetectionConfiguration {
        // The last two values are passed by position, so they bind by the constructor's parameter
        // order, and reordering that constructor would silently change them.
        return AliMTLanguageDetectionConfiguration(
            accessKeyID = accessKeyID,
            accessKeySecret = accessKeySecret,
            endpoint = endpoint,
            10.0,
            1
        )
    }

    /**
     * Correction and scenario-practice configurations differ only in model name, and both point at
     * the same base URL's chat-completions path.
     */
    fun makeCorrectionLLMConfiguration(apiKey: String, liteLLMBaseUrl: String): CorrectionLLMConfiguration {
        return CorrectionLLMConfiguration(
            apiKey = apiKey,
            model = defaultCorrectionLLMModel,
            endpoint = makeLiteLLMChatCompletionsEndpoint(liteLLMBaseUrl)
        )
    }

    fun makeScenarioPracticeLLMConfiguration(
        apiKey: String,
        liteLLMBaseUrl: String
    ): ScenarioPracticeLLMConfiguration {
        return ScenarioPracticeLLMConfiguration(
            apiKey = apiKey,
            model = defaultScenarioPracticeLLMModel,
            endpoint = makeLiteLLMChatCompletionsEndpoint(liteLLMBaseUrl)
        )
    }

    /**
     * Unlike the other language-model factories, the caller chooses the model here, and the
     * endpoint falls back to the constant when omitted.
     */
    fun makeContentModerationConfiguration(
        apiKey: String,
        model: String,
        endpoint: String = defaultContentModerationEndpoint
    ): ContentModerationConfiguration {
        // As with language detection, the trailing 10.0 and 0 are positional and bind by the
        // constructor's parameter order.
        return ContentModerationConfiguration(
            apiKey = apiKey,
            model = model,
            endpoint = endpoint,
            10.0,
            0
        )
    }
}
