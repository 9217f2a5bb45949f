/*
 * Module-internal timing record for one ASR item: a fixed nanosecond start stamp, with nullable
 * millisecond durations, two left mutable.
 */
package com.zalvoza.translator.features.expression.correction.session

internal data class CorrectionProcessingDurationContext(
    val asrItemID: String,
    val asrSpeechDurationMillis: Long?,
    val downstreamStartedAtNanos: Long,
    var correctionDurationMillis: Long? = null,
    var ttsDurationMillis: Long? = null
)
