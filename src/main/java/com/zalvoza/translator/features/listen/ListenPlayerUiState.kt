package com.zalvoza.translator.features.listen

/**
 * Snapshot of the listen audio player state. Pure data (no Android/ExoPlayer types).
 */
data class ListenPlayerUiState(
    val album: ListenAlbum? = null,
    val track: ListenTrack? = null,
    val trackIndex: Int = 0,
    val mode: ListenPlayMode = ListenPlayMode.Sequential,
    val isPlaying: Boolean = false,
    val isPreparing: Boolean = false,
    val isEnded: Boolean = false,
    val positionMillis: Long = 0L,
    val durationMillis: Long = 0L,
) {
    /**
     * Only a set track counts as content; an album or trackIndex without a track does not.
     */
    val hasContent: Boolean get() = track != null

    /** Seek-bar progress in 0..1; 0 when the duration is not yet known. */
    val progressFraction: Float
        get() = if (durationMillis > 0) (positionMillis.toFloat() / durationMillis.toFloat()).coerceIn(0f, 1f) else 0f
}
