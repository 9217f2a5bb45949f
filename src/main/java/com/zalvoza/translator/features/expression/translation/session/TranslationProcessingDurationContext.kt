/*
 * Holds one ASR item's timing: a fixed nanosecond start plus per-stage millisecond durations, each
 * null by default.
 */
package com.zalvoza.translator.features.expression.translation.session

internal data class TranslationProcessingDurationContext(
    val asrItemID: String,
    val asrSpeechDurationMillis: Long?,
    val downstreamStartedAtNanos: Long,
    var languageDetectionDurationMillis: Long? = null,
    var moderationDurationMillis: Long? = null,
    var mtDurationMillis: Long? = null,
    var ttsDurationMillis: Long? = null
)
