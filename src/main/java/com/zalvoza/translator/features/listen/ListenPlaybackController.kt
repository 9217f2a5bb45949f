/*
 * Keeps the listen player's UI state for one album's tracks and publishes it as a StateFlow. The
 * album's own track list is kept apart from a play queue, which is either that list or a shuffled
 * copy, and the state's trackIndex always points into the queue. Playback starts from startAlbum,
 * startTrack or restore; toggle, next and previous do nothing until a track is set. While playing,
 * a coroutine ticker either reads the position from the audio player or, when there is none,
 * advances a simulated clock and ends the track at the provisional duration. Each transition is
 * also reported to the optional segment collector, and the player's finish, duration and error
 * callbacks lead back into this controller.
 */
package com.zalvoza.translator.features.listen

import com.zalvoza.translator.features.listen.audio.ListenAudioPlaying
import com.zalvoza.translator.features.listen.reporting.ListenPlaybackSegmentCollecting
import com.zalvoza.translator.features.listen.reporting.ListenPlaybackStopReason
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Passing no audioPlaying turns on simulated timing, where provisionalDurationMillis is the full
 * track length; with a player it only stands in until updateDuration receives the real length.
 */
class ListenPlaybackController(
    private val scope: CoroutineScope,
    private val random: Random = Random.Default,
    private val provisionalDurationMillis: Long = DefaultProvisionalDurationMillis,
    private val audioPlaying: ListenAudioPlaying? = null,
    private val segmentCollector: ListenPlaybackSegmentCollecting? = null,
) {
    /**
     * Every change goes through a copy of this value, so anyone collecting state sees each step in
     * the order it is written.
     */
    private val mutableState = MutableStateFlow(ListenPlayerUiState())
    val state: StateFlow<ListenPlayerUiState> = mutableState.asStateFlow()

    /**
     * tracks holds the album order and queue the playback order; setMode builds a new queue from
     * tracks.
     */
    private var tracks: List<ListenTrack> = emptyList()
    private var queue: List<ListenTrack> = emptyList()
    /**
     * Holds at most one running job, because startTicker returns early while the current job is
     * active.
     */
    private var ticker: Job? = null
    private var currentAudioFile: File? = null
    /**
     * Stays false from each track switch until the player reports a positive duration, and until
     * then the collector is given a null duration.
     */
    private var hasRealDuration = false

    /** When true, tapping play always passes through [isPreparing] until local audio is ready. */
    var requiresSourcePreparation: Boolean = false

    /**
     * The error callback reads onAudioPlaybackError only when it fires, so a handler set after
     * construction is still called.
     */
    init {
        if (audioPlaying != null) {
            audioPlaying.onFinished = { onTrackFinished() }
            audioPlaying.onDurationChanged = { durationMillis -> updateDuration(durationMillis) }
            audioPlaying.onError = {
                onAudioPlaybackError?.invoke()
            }
        }
    }

    var onAudioPlaybackError: (() -> Unit)? = null

    /**
     * Ignores non-positive durations and calls made with no track. The position is clamped, so a
     * simulated position of 200000 with a real duration of 150000 becomes 150000.
     */
    fun updateDuration(durationMillis: Long) {
        if (durationMillis <= 0) return
        val current = mutableState.value
        if (current.track == null) return
        hasRealDuration = true
        val clamped = current.positionMillis.coerceAtMost(durationMillis)
        mutableState.value = current.copy(
            durationMillis = durationMillis,
            positionMillis = clamped,
        )
        segmentCollector?.onDurationChanged(durationMillis)
    }

    val usesRealAudio: Boolean
        get() = audioPlaying != null

    /** True when an audio file is loaded and the player still holds an instance that can resume without preparing. */
    val canResumeWithoutPreparing: Boolean
        get() = currentAudioFile != null && audioPlaying?.hasPlayableInstance == true

    /**
     * Without a real player this only clears preparing. With one, playback starts at the saved
     * position and runs only if the state says playing. The file is kept so that replays can
     * restart it, and an empty track leaves preparing set.
     */
    fun onLocalAudioReady(file: File) {
        if (audioPlaying == null) {
            setPreparing(false)
            return
        }
        val current = mutableState.value
        if (current.track == null) return
        currentAudioFile = file
        audioPlaying.play(file, current.positionMillis, current.isPlaying)
        mutableState.value = current.copy(isPreparing = false)
        if (current.isPlaying) {
            startTicker()
        }
    }

    /**
     * Leaving preparing starts the ticker again only when playback is on; a paused track stays
     * still.
     */
    fun setPreparing(preparing: Boolean) {
        val current = mutableState.value
        if (current.isPreparing == preparing) return
        mutableState.value = current.copy(isPreparing = preparing)
        if (preparing) {
            stopTicker()
        } else if (mutableState.value.isPlaying) {
            startTicker()
        }
    }

    /**
     * The double modulo keeps the index non-negative, so trackIndex 3 in a queue of 4 gives 0.
     * Null comes back for a queue of one or for a next entry with the current track's id.
     */
    fun peekNextTrack(): ListenTrack? {
        val current = mutableState.value
        if (queue.size <= 1 || current.track == null) return null
        val nextIndex = ((current.trackIndex + 1) % queue.size + queue.size) % queue.size
        val next = queue.getOrNull(nextIndex)
        return if (next != null && next.id != current.track?.id) next else null
    }

    /**
     * In Shuffle mode startIndex is ignored: the album is shuffled so the current track is not
     * first, and play begins at queue index 0.
     */
    fun startAlbum(
        album: ListenAlbum,
        tracks: List<ListenTrack>,
        startIndex: Int = 0,
    ) {
        if (mutableState.value.mode == ListenPlayMode.Shuffle) {
            val current = mutableState.value.track
            val shuffled = shuffledAvoiding(tracks, current?.id)
            activate(album, tracks, shuffled, 0, playWhenReady = true)
            return
        }
        // An empty list gives coerceIn(0, 0), which is 0, and activate then returns at once
        // because there is no entry at index 0.
        val safeIndex = startIndex.coerceIn(0, (tracks.size - 1).coerceAtLeast(0))
        activate(album, tracks, tracks, safeIndex, playWhenReady = true)
    }

    /**
     * Rebuilds the queue for the current mode and selects the track without autoplay; in Shuffle,
     * the queue index is wherever the track landed.
     */
    fun restore(
        album: ListenAlbum,
        tracks: List<ListenTrack>,
        trackIndex: Int,
    ) {
        tracks.getOrNull(trackIndex) ?: return
        val order = orderedQueue(tracks, mutableState.value.mode)
        val queueIndex = order.indexOfFirst { it.id == tracks[trackIndex].id }.coerceAtLeast(0)
        activate(album, tracks, order, queueIndex, playWhenReady = false)
    }

    /**
     * Keeping the existing queue means that picking another track from the same shuffled album
     * does not reshuffle it.
     */
    fun startTrack(
        album: ListenAlbum,
        tracks: List<ListenTrack>,
        trackIndex: Int,
    ) {
        tracks.getOrNull(trackIndex) ?: return
        val targetId = tracks[trackIndex].id
        val order = orderKeepingExistingOrderIfSameAlbum(album, tracks)
        val queueIndex = order.indexOfFirst { it.id == targetId }.coerceAtLeast(0)
        activate(album, tracks, order, queueIndex, playWhenReady = true)
    }

    /**
     * The queue is reused only when the album id matches and the sizes are equal; otherwise a
     * fresh order is built for the current mode.
     */
    private fun orderKeepingExistingOrderIfSameAlbum(
        album: ListenAlbum,
        albumTracks: List<ListenTrack>,
    ): List<ListenTrack> {
        val sameAlbum = mutableState.value.album?.id == album.id
        if (sameAlbum && queue.size == albumTracks.size) return queue
        return orderedQueue(albumTracks, mutableState.value.mode)
    }

    /**
     * The old audio is stopped and the file cleared before the state is written, so that no ticker
     * or replay touches the previous track. The new state is built from scratch, so only the mode
     * carries over.
     */
    private fun activate(
        album: ListenAlbum,
        albumTracks: List<ListenTrack>,
        order: List<ListenTrack>,
        queueIndex: Int,
        playWhenReady: Boolean,
    ) {
        val selected = order.getOrNull(queueIndex) ?: return
        tracks = albumTracks
        queue = order
        audioPlaying?.stop()
        currentAudioFile = null
        // Autoplay with a real player always waits in preparing until onLocalAudioReady, while
        // simulated autoplay starts ticking at once unless preparation is required.
        val usePreparing = playWhenReady && (requiresSourcePreparation || audioPlaying != null)
        stopTicker()
        mutableState.value = ListenPlayerUiState(
            album = album,
            track = selected,
            trackIndex = queueIndex,
            mode = mutableState.value.mode,
            isPlaying = playWhenReady,
            isPreparing = usePreparing,
            positionMillis = 0L,
            durationMillis = provisionalDurationMillis,
        )
        if (playWhenReady && !usePreparing) {
            startTicker()
        }
        hasRealDuration = false
        segmentCollector?.onTrackSelected(album, selected, 0L, null, autoplay = playWhenReady)
    }

    /**
     * Pausing stops the ticker and the audio. Resuming checks whether the track had finished, for
     * example isEnded or position 180000 with duration 180000, and in that case restarts it from
     * 0. The collector then gets a completion and a new selection instead of a resume.
     */
    fun toggle() {
        val current = mutableState.value
        if (current.track == null) return
        if (current.isPlaying) {
            segmentCollector?.onPaused()
            mutableState.value = current.copy(isPlaying = false, isPreparing = false)
            audioPlaying?.pause()
            stopTicker()
        } else {
            val replayingCompletedTrack = current.isEnded || (
                current.durationMillis > 0 && current.positionMillis >= current.durationMillis
            )
            if (replayingCompletedTrack) {
                segmentCollector?.onTrackCompleted()
            } else {
                val album = current.album
                val track = current.track
                if (album != null && track != null) {
                    segmentCollector?.onResumed(
                        album = album,
                        track = track,
                        positionMillis = current.positionMillis,
                        durationMillis = current.durationMillis.takeIf { hasRealDuration },
                    )
                }
            }
            mutableState.value = current.copy(
                isPlaying = true,
                isEnded = false,
                positionMillis = if (replayingCompletedTrack) 0L else current.positionMillis,
            )
            // A finished track is replayed from its file; without a file the player is only asked
            // to resume.
            audioPlaying?.let { player ->
                val file = currentAudioFile
                if (replayingCompletedTrack && file != null) {
                    player.play(file, 0L, true)
                } else {
                    player.resume()
                }
            }
            startTicker()
            if (replayingCompletedTrack) {
                val album = current.album
                val track = current.track
                if (album != null && track != null) {
                    segmentCollector?.onTrackSelected(
                        album = album,
                        track = track,
                        positionMillis = 0L,
                        durationMillis = current.durationMillis.takeIf { hasRealDuration },
                        autoplay = true,
                    )
                }
            }
        }
    }

    /**
     * Wraps in every mode, so index 4 in a queue of 5 moves to 0; playback always continues.
     */
    fun next() {
        val current = mutableState.value
        if (queue.isEmpty() || current.track == null) return
        segmentCollector?.onTrackSwitched()
        moveTo((current.trackIndex + 1) % queue.size)
    }

    fun previous() {
        val current = mutableState.value
        if (queue.isEmpty() || current.track == null) return
        // Restarting applies only strictly above the threshold. It resets the state to 0 and
        // reports a seek instead of a track switch.
        if (current.positionMillis > PreviousRestartThresholdMillis) {
            mutableState.value = current.copy(
                isPlaying = true,
                isEnded = false,
                positionMillis = 0L,
            )
            val file = currentAudioFile
            audioPlaying?.let { player ->
                if (file != null) {
                    player.play(file, 0L, true)
                }
            }
            val album = current.album
            val track = current.track
            if (album != null && track != null) {
                segmentCollector?.onSeeked(
                    album = album,
                    track = track,
                    positionMillis = 0L,
                    durationMillis = current.durationMillis.takeIf { hasRealDuration },
                )
            }
            startTicker()
            return
        }
        // From the first entry, or a negative index, this wraps to the last entry in the queue.
        val nextIndex = if (current.trackIndex <= 0) queue.lastIndex else current.trackIndex - 1
        segmentCollector?.onTrackSwitched()
        moveTo(nextIndex)
    }

    /**
     * Changing mode only reorders the queue and points trackIndex at the current track; playback
     * is not touched. With no track, the old index is kept.
     */
    fun setMode(mode: ListenPlayMode) {
        val current = mutableState.value
        if (current.mode == mode) return
        queue = orderedQueue(tracks, mode)
        val currentId = current.track?.id
        val playingQueueIndex = currentId?.let { currentTrackId ->
            queue.indexOfFirst { it.id == currentTrackId }.coerceAtLeast(0)
        } ?: current.trackIndex
        mutableState.value = current.copy(mode = mode, trackIndex = playingQueueIndex)
    }

    /**
     * Track, album and position stay in the state after stopping, but the audio file reference is
     * dropped.
     */
    fun stop(reason: ListenPlaybackStopReason = ListenPlaybackStopReason.Exited) {
        when (reason) {
            ListenPlaybackStopReason.Exited -> segmentCollector?.onPlaybackExited()
            ListenPlaybackStopReason.Disconnected -> segmentCollector?.onDisconnected()
        }
        stopTicker()
        audioPlaying?.stop()
        currentAudioFile = null
        mutableState.value = mutableState.value.copy(isPlaying = false, isPreparing = false)
    }

    /**
     * Unlike toggle, this does nothing unless playback is on, so a repeated interruption reports a
     * single pause.
     */
    fun pauseForInterruption() {
        val current = mutableState.value
        if (!current.isPlaying) return
        segmentCollector?.onPaused()
        stopTicker()
        audioPlaying?.pause()
        mutableState.value = current.copy(isPlaying = false, isPreparing = false)
    }

    /**
     * Always starts playback. When there is a real player it passes through preparing, and the
     * ticker starts only for simulated audio that needs no preparation.
     */
    private fun moveTo(index: Int) {
        val track = queue.getOrNull(index) ?: return
        audioPlaying?.stop()
        currentAudioFile = null
        val usePreparing = requiresSourcePreparation || audioPlaying != null
        stopTicker()
        mutableState.value = mutableState.value.copy(
            track = track,
            trackIndex = index,
            isPlaying = true,
            isPreparing = usePreparing,
            isEnded = false,
            positionMillis = 0L,
            durationMillis = provisionalDurationMillis,
        )
        if (!usePreparing) {
            startTicker()
        }
        hasRealDuration = false
        mutableState.value.album?.let { album ->
            segmentCollector?.onTrackSelected(album, track, 0L, null, autoplay = true)
        }
    }

    /**
     * Setting the position to the duration makes the next toggle treat the track as completed and
     * replay it from 0.
     */
    private fun haltAtQueueEnd(current: ListenPlayerUiState) {
        stopTicker()
        audioPlaying?.stop()
        currentAudioFile = null
        mutableState.value = current.copy(
            isPlaying = false,
            isEnded = true,
            positionMillis = current.durationMillis,
        )
    }

    /**
     * Outside Shuffle the source list itself becomes the queue.
     */
    private fun orderedQueue(
        source: List<ListenTrack>,
        mode: ListenPlayMode,
    ): List<ListenTrack> =
        if (mode == ListenPlayMode.Shuffle) source.shuffled(random) else source

    /**
     * When the avoided track comes first, it is swapped with a random later slot; for 5 tracks
     * nextInt(4) + 1 gives a slot from 1 to 4.
     */
    private fun shuffledAvoiding(
        tracks: List<ListenTrack>,
        avoidTrackId: String?,
    ): List<ListenTrack> {
        val shuffled = tracks.shuffled(random).toMutableList()
        if (avoidTrackId != null && shuffled.size > 1 && shuffled.first().id == avoidTrackId) {
            val swapIndex = random.nextInt(shuffled.size - 1) + 1
            val first = shuffled[0]
            shuffled[0] = shuffled[swapIndex]
            shuffled[swapIndex] = first
        }
        return shuffled
    }

    /**
     * Calls that arrive while paused are ignored. This runs from the player's callback or from
     * inside the simulated ticker.
     */
    private fun onTrackFinished() {
        val current = mutableState.value
        if (!current.isPlaying) return
        segmentCollector?.onTrackCompleted()
        when (current.mode) {
            // With a real player the file restarts from 0. In simulated mode only the position
            // resets, and the ticker that is already running keeps counting.
            ListenPlayMode.SingleRepeat -> {
                val file = currentAudioFile
                mutableState.value = current.copy(positionMillis = 0L)
                audioPlaying?.let { player ->
                    if (file != null) {
                        player.play(file, 0L, true)
                        startTicker()
                    }
                }
                val album = current.album
                val track = current.track
                if (album != null && track != null) {
                    segmentCollector?.onTrackSelected(
                        album = album,
                        track = track,
                        positionMillis = 0L,
                        durationMillis = current.durationMillis.takeIf { hasRealDuration },
                        autoplay = true,
                    )
                }
            }
            ListenPlayMode.Sequential -> {
                // Sequential mode stops after the last queue entry instead of wrapping around.
                if (current.trackIndex >= queue.lastIndex) {
                    haltAtQueueEnd(current)
                } else {
                    moveTo(current.trackIndex + 1)
                }
            }
            ListenPlayMode.AlbumRepeat,
            ListenPlayMode.Shuffle,
            -> moveTo((current.trackIndex + 1) % queue.size)
        }
    }

    /**
     * Ticks are skipped while paused, preparing or without a track. In simulated mode each tick
     * adds 250 ms, so 179800 becomes 180050, which reaches 180000 and finishes the track. When
     * that finish switches tracks, moveTo cancels this job and the loop ends at its next
     * suspension point.
     */
    private fun startTicker() {
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (isActive) {
                delay(TickMillis)
                val current = mutableState.value
                if (!current.isPlaying || current.track == null || current.isPreparing) continue
                val player = audioPlaying
                if (player != null) {
                    val position = player.positionMillis()
                    segmentCollector?.onPosition(
                        positionMillis = position,
                        isPlaying = current.isPlaying,
                        isPreparing = current.isPreparing,
                    )
                    mutableState.value = current.copy(positionMillis = position)
                } else {
                    val nextPosition = current.positionMillis + TickMillis
                    segmentCollector?.onPosition(
                        positionMillis = nextPosition,
                        isPlaying = current.isPlaying,
                        isPreparing = current.isPreparing,
                    )
                    if (nextPosition >= current.durationMillis) {
                        onTrackFinished()
                    } else {
                        mutableState.value = current.copy(positionMillis = nextPosition)
                    }
                }
            }
        }
    }

    /**
     * The reference is cleared so that the next startTicker check sees no active job.
     */
    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    companion object {
        /**
         * Both the polling interval for the real player and the simulated step added on each tick.
         */
        private const val TickMillis = 250L
        // When elapsed playback is at or below this, previous goes to the prior track;
        // beyond it, restart the current track.
        const val PreviousRestartThresholdMillis = 3_000L
        /**
         * 180000 ms, that is 3 minutes, used as each new track's duration until a real one is
         * reported.
         */
        const val DefaultProvisionalDurationMillis = 180_000L
    }
}
