package com.zalvoza.translator.features.listen

/**
 * A resolved, *expiring* playback link for a track. The play URL is only valid until [expiresAtMillis].
 * Pure data + a tiny freshness predicate.
 */
data class ListenPlaybackSource(
    val trackId: String,
    val url: String,
    val audioFormat: String? = null,
    /** Epoch millis at which [url] is no longer usable. `null` = unknown → assume usable. */
    val expiresAtMillis: Long? = null,
) {
    /** True while [url] will still work [headroomMillis] from [nowMillis] (defaults to "not yet expired"). */
    fun isUsableAt(nowMillis: Long, headroomMillis: Long = 0L): Boolean =
        expiresAtMillis == null || expiresAtMillis - nowMillis > headroomMillis
}
