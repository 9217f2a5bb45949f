/*
 * Describes one history row: its segment, the card built from it, and flags for playback, playing
 * and deletion.
 */
package com.zalvoza.translator.features.expression.correction.screen

import com.zalvoza.translator.features.expression.correction.components.CorrectionHistoryCardPresentation
import com.zalvoza.translator.features.expression.correction.session.CorrectionSegment

data class CorrectionHistoryRowPresentation(
    val id: String,
    val segment: CorrectionSegment,
    val cardPresentation: CorrectionHistoryCardPresentation,
    val isPlaybackEnabled: Boolean,
    val isPlaying: Boolean,
    val canDelete: Boolean,
)
