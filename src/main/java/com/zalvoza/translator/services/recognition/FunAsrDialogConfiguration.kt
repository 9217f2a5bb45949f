/*
 * Per-dialog recognition settings; only the language hints and the sentence-silence limit must be
 * passed, the rest have defaults.
 */
package com.zalvoza.translator.services.recognition

data class FunAsrDialogConfiguration(
    val languageHints: List<String>?,
    val maxSentenceSilenceMillis: Int,
    val semanticPunctuationEnabled: Boolean = false,
    val heartbeatEnabled: Boolean = true,
    val speechNoiseThreshold: Double = 0.9,
) {
    /**
     * These constants are shared by every configuration instance rather than set per dialog.
     */
    companion object {
        const val MODEL = "fun-asr-realtime"
        const val SAMPLE_RATE = 16_000
        const val CHANNEL_COUNT = 1
        const val SERVICE_TYPE = 4
    }
}
