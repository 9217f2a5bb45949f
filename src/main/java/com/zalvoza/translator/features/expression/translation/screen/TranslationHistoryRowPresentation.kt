/*
 * Display data for one history row, built per segment by
 * TranslationExpressionProjectionFactory.historyProjection. The id repeats segment.id, and the
 * playback and delete flags are computed there from the segment and from session-wide playback
 * availability.
 */
package com.zalvoza.translator.features.expression.translation.screen

import com.zalvoza.translator.features.expression.translation.components.TranslationHistoryCardPresentation
import com.zalvoza.translator.features.expression.translation.components.TranslationLanguageTagPresentation
import com.zalvoza.translator.features.expression.translation.session.TranslationSegment

data class TranslationHistoryRowPresentation(
    val id: String,
    val segment: TranslationSegment,
    val cardPresentation: TranslationHistoryCardPresentation,
    val languageTagPresentation: TranslationLanguageTagPresentation,
    val isPlaybackEnabled: Boolean,
    val isPlaying: Boolean,
    val canDelete: Boolean
)
