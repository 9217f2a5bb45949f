/*
 * Builds the JSON "init" message that selects a translation mode. Each variant's modeMessage fills
 * in the type, the mode name and any language fields. initMessage appends an optional tts_speed
 * after clamping it through sanitizedTtsSpeed.
 */
package com.zalvoza.translator.services.qiduoduo

import com.google.gson.JsonObject

sealed interface QiduoduoTranslationMode {
    fun modeMessage(): JsonObject

    /**
     * A null, NaN or infinite speed leaves tts_speed out. Otherwise it is clamped: 2.0 is sent as
     * 1.5, 0.05 as 0.1, and 1.0 unchanged.
     */
    fun initMessage(ttsSpeed: Double? = null): JsonObject {
        // Every variant builds a new JsonObject on each call, so adding tts_speed here does not
        // change later messages.
        val message = modeMessage()
        sanitizedTtsSpeed(ttsSpeed)?.let { speed ->
            message.addProperty("tts_speed", speed)
        }
        return message
    }

    data object Correction : QiduoduoTranslationMode {
        override fun modeMessage(): JsonObject = JsonObject().apply {
            addProperty("type", "init")
            addProperty("translation_mode", "correction")
        }
    }

    data object ScenarioPractice : QiduoduoTranslationMode {
        override fun modeMessage(): JsonObject = JsonObject().apply {
            addProperty("type", "init")
            addProperty("translation_mode", "scenario-practice")
        }
    }

    data class SingleDirection(
        val sourceLanguage: String,
        val targetLanguage: String,
    ) : QiduoduoTranslationMode {
        override fun modeMessage(): JsonObject = JsonObject().apply {
            addProperty("type", "init")
            addProperty("translation_mode", "single-direction")
            addProperty("source_language", sourceLanguage)
            addProperty("target_language", targetLanguage)
        }
    }

    data class Bilingual(
        val pair: String,
    ) : QiduoduoTranslationMode {
        override fun modeMessage(): JsonObject = JsonObject().apply {
            addProperty("type", "init")
            addProperty("translation_mode", "bilingual")
            addProperty("translation_pair", pair)
        }
    }

    companion object {
        const val MIN_TTS_SPEED = 0.1
        const val MAX_TTS_SPEED = 1.5

        /**
         * Returns null for values that cannot be clamped meaningfully. Finite values are forced
         * into the range from MIN_TTS_SPEED to MAX_TTS_SPEED.
         */
        fun sanitizedTtsSpeed(raw: Double?): Double? {
            if (raw == null || raw.isNaN() || raw.isInfinite()) {
                return null
            }

            return raw.coerceIn(MIN_TTS_SPEED, MAX_TTS_SPEED)
        }
    }
}
