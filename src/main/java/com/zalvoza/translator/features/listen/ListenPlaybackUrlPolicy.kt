package com.zalvoza.translator.features.listen

/**
 * Pure policy deciding when the currently-resolved per-track URL is still usable, and when the *next*
 * track should be resolved ahead of time. The URL is short-lived ([ListenPlaybackSource.expiresAtMillis]),
 * so it is only considered usable if it outlasts the remaining play time.
 */
object ListenPlaybackUrlPolicy {
    /** Start fetching the next track's URL once the current track has this much play time left. */
    const val PrefetchRemainingMillis: Long = 10_000L

    /**
     * Whether [source] can still be safely replayed when [remainingPlayMillis] of the current track remain.
     * Requires the link to outlive the playback so it doesn't expire mid-track; an expiry in the past or
     * one inside the remaining window means the track must be refetched before (re)playing it.
     */
    fun isUsableFor(
        source: ListenPlaybackSource?,
        remainingPlayMillis: Long,
        nowMillis: Long,
    ): Boolean {
        if (source == null) return false
        // The remaining play time is the headroom, and the check is strict: a link expiring
        // exactly when the track ends (30_000 left, expiry 30_000 away) counts as unusable.
        return source.isUsableAt(nowMillis, headroomMillis = remainingPlayMillis)
    }

    /** Whether to start resolving the next track now (it's within [PrefetchRemainingMillis] of ending). */
    fun shouldPrefetchNext(positionMillis: Long, durationMillis: Long): Boolean {
        // An unknown duration of zero or less never prefetches, rather than treating the whole
        // track as remaining.
        if (durationMillis <= 0L) return false
        // Example: 180_000 duration at 170_000 position leaves 10_000, which triggers prefetch; a
        // position past the duration also triggers it.
        return durationMillis - positionMillis <= PrefetchRemainingMillis
    }

    /** On a media error, allows a single URL refetch; [alreadyRefetchedOnce] gates that one retry. */
    fun shouldRefetchAfterMediaError(alreadyRefetchedOnce: Boolean): Boolean = !alreadyRefetchedOnce
}
