/*
 * Carries the listening module's data and formats its played time as a minutes label.
 */
package com.zalvoza.translator.features.learningreport

/** 听力模块。 */
data class ReportListening(
    val visible: Boolean,
    val playedDurationMs: Long,
    val displayMinutes: Int,
    val completedAudioCount: Int,
    val albums: List<ReportAlbum>,
    val favoriteStory: ReportFavoriteStory?,
) {
    val durationLabel: String
        get() {
            // Any nonzero playback shows at least 1 minute, so 30000 ms with displayMinutes 0
            // gives 1.
            val minutes = if (playedDurationMs > 0) maxOf(displayMinutes, 1) else displayMinutes
            return "$minutes 分钟"
        }
}
