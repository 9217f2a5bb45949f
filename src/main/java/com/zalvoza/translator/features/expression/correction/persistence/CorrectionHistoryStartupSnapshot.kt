/*
 * Holds what the store reads at startup: the saved segments and the audio paths it reports as
 * referenced.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import com.zalvoza.translator.features.expression.correction.session.CorrectionSegment

data class CorrectionHistoryStartupSnapshot(
    val segments: List<CorrectionSegment>,
    val referencedAudioPaths: Set<String>,
)
