/*
 * Callback contract feeding player events to a segment collector; selection, resume and seek pass
 * album, track and position, while switch, completion, pause, disconnect and exit pass nothing.
 */
package com.zalvoza.translator.features.listen.reporting

import com.zalvoza.translator.features.listen.ListenAlbum
import com.zalvoza.translator.features.listen.ListenTrack

interface ListenPlaybackSegmentCollecting {
    /**
     * durationMillis may be null when the length is unknown, whereas onDurationChanged always
     * carries a non-null value.
     */
    fun onTrackSelected(
        album: ListenAlbum,
        track: ListenTrack,
        positionMillis: Long,
        durationMillis: Long?,
        autoplay: Boolean
    )

    fun onTrackSwitched()

    fun onTrackCompleted()

    fun onPaused()

    fun onResumed(album: ListenAlbum, track: ListenTrack, positionMillis: Long, durationMillis: Long?)

    fun onDisconnected()

    fun onPlaybackExited()

    fun onSeeked(album: ListenAlbum, track: ListenTrack, positionMillis: Long, durationMillis: Long?)

    fun onDurationChanged(durationMillis: Long)

    fun onPosition(positionMillis: Long, isPlaying: Boolean, isPreparing: Boolean)
}
