/*
 * Wraps a raw string as a typed owner key; equality follows rawValue, and the companion predefines
 * three keys.
 */
package com.zalvoza.translator.services.recognition

/**
 * 识别 runtime 运行域的 owner key。
 */
@JvmInline
value class RecognitionRuntimeOwnerID(val rawValue: String) {
    companion object {
        val Translation = RecognitionRuntimeOwnerID("translation")

        val Correction = RecognitionRuntimeOwnerID("correction")

        val ScenarioPractice = RecognitionRuntimeOwnerID("scenarioPractice")
    }
}
