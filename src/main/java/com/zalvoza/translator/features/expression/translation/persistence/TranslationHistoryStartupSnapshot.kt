/*
 * Pairs the restored segments with the audio paths they reference, read together in one startup
 * call.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import com.zalvoza.translator.features.expression.translation.session.TranslationSegment

data class TranslationHistoryStartupSnapshot(
    val segments: List<TranslationSegment>,
    val referencedAudioPaths: Set<String>
)
