/*
 * Ties scenario-practice audio playback to a gate that stays closed while playback runs.
 * playImmediate and playManual each mint a unique gate ID, close the gate and record the request
 * as pending before handing it to the coordinator. An observer installed at construction binds
 * that ID to the token of the playback that starts, and reopens the gate through finishPlayback
 * when that token finishes, stops or fails. Events outside playbackScope are ignored, stop and
 * invalidate calls pass straight through, and forceRestore and close drop all tracking and reopen
 * the gate.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.services.audio.AudioPlaybackContextScope
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinating
import com.zalvoza.translator.services.audio.AudioPlaybackObservation
import com.zalvoza.translator.services.audio.AudioPlaybackRequest
import com.zalvoza.translator.services.audio.AudioPlaybackToken
import com.zalvoza.translator.services.audio.CoordinatedAudioPlaybackEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

internal class ScenarioPracticePlaybackController(
    private val audioPlaybackCoordinator: AudioPlaybackCoordinating,
    private val opusGate: ScenarioPracticePlaybackOpusGating,
    private val playbackScope: AudioPlaybackContextScope = scenarioPracticeDetailPlaybackScope
) : ScenarioPracticePlaybackControlling {
    /**
     * Set by play and cleared once a matching Started event arrives or the call throws; a newer
     * play overwrites it.
     */
    private var pendingPlaybackGateID: String? = null
    private var pendingPlaybackRequest: AudioPlaybackRequest? = null
    private var playbackGateSequence = 0L
    /**
     * Never holds more than one entry, because binding a Started event clears the list before
     * adding.
     */
    private val activeStartedPlaybackGateEntries = mutableListOf<StartedPlaybackGateEntry>()
    private val gateObserverScope = CoroutineScope(SupervisorJob())
    private val gateObservation: AudioPlaybackObservation

    init {
        gateObservation = audioPlaybackCoordinator.addPlaybackEventObserver(gateObserverScope) { event ->
            handleGatePlaybackEvent(event)
        }
    }

    override fun addPlaybackEventObserver(
        scope: CoroutineScope,
        observer: (CoordinatedAudioPlaybackEvent) -> Unit
    ): AudioPlaybackObservation =
        audioPlaybackCoordinator.addPlaybackEventObserver(scope, observer)

    /**
     * Closes the gate without setting pending state, so no event binds this ID; the gate reopens
     * when a later play's ID replaces it and that ID finishes, or on forceRestore.
     */
    override fun preparePlayback(request: AudioPlaybackRequest) {
        opusGate.beginPlayback(makeNextPlaybackGateID(request))
    }

    override fun playImmediate(request: AudioPlaybackRequest) {
        play(request) { audioPlaybackCoordinator.playImmediate(it) }
    }

    override fun playManual(request: AudioPlaybackRequest) {
        play(request) { audioPlaybackCoordinator.playManual(it) }
    }

    override fun invalidateContext(context: AudioPlaybackContext) {
        audioPlaybackCoordinator.invalidateContext(context)
    }

    override fun stopAndClear() {
        audioPlaybackCoordinator.stopAndClear()
    }

    override fun stopAndClear(context: AudioPlaybackContext) {
        audioPlaybackCoordinator.stopAndClear(context)
    }

    override fun forceRestore() {
        // Tracking is cleared along with the gate, so a later Finished for an old token finds no
        // entry.
        clearGateTracking()
        opusGate.forceRestore()
    }

    override fun close() {
        // Event delivery is stopped first, then tracking is reset and the gate reopened.
        gateObservation.cancel()
        gateObserverScope.cancel()
        forceRestore()
    }

    private fun play(request: AudioPlaybackRequest, action: (AudioPlaybackRequest) -> Unit) {
        val gateID = makeNextPlaybackGateID(request)
        // Pending state is set before the action runs, so a Started event reported while the
        // action runs still matches.
        pendingPlaybackGateID = gateID
        pendingPlaybackRequest = request
        opusGate.beginPlayback(gateID)
        try {
            action(request)
        } catch (error: Throwable) {
            // Playback never started: drop the pending gate and reopen it before rethrowing.
            if (pendingPlaybackGateID == gateID) {
                pendingPlaybackGateID = null
                pendingPlaybackRequest = null
            }
            forceRestore()
            throw error
        }
    }

    private fun handleGatePlaybackEvent(event: CoordinatedAudioPlaybackEvent) {
        // Events from any other scope never touch the gate.
        if (event.request.context.scope != playbackScope) return

        when (event) {
            is CoordinatedAudioPlaybackEvent.Started -> {
                // Bind the pending gate to the token of the playback that actually started.
                if (pendingPlaybackRequest == event.request) {
                    val pendingGateID = pendingPlaybackGateID
                    if (pendingGateID != null) {
                        // Only the newest started playback stays bound; an older token's later
                        // Finished finds no entry and is dropped.
                        activeStartedPlaybackGateEntries.clear()
                        activeStartedPlaybackGateEntries.add(
                            StartedPlaybackGateEntry(
                                token = event.token,
                                gateID = pendingGateID
                            )
                        )
                    }
                    pendingPlaybackGateID = null
                    pendingPlaybackRequest = null
                }
            }

            is CoordinatedAudioPlaybackEvent.Finished,
            is CoordinatedAudioPlaybackEvent.Stopped,
            is CoordinatedAudioPlaybackEvent.Failed -> {
                // Only a token bound by Started can reopen the gate, and the gate still ignores
                // the ID if a newer beginPlayback replaced it.
                val index = activeStartedPlaybackGateEntries.indexOfFirst { it.token == event.token }
                if (index >= 0) {
                    val entry = activeStartedPlaybackGateEntries.removeAt(index)
                    opusGate.finishPlayback(entry.gateID)
                }
            }
        }
    }

    /**
     * Joins the scope raw value, generation, item ID and intent with colons; the sequence suffix
     * added below keeps repeat plays of the same item distinct.
     */
    private fun playbackGateID(request: AudioPlaybackRequest): String =
        "${request.context.scope.rawValue}:${request.context.generation}:${request.itemID}:${request.intent}"

    private fun makeNextPlaybackGateID(request: AudioPlaybackRequest): String {
        // Increments before use, so the first ID ends in :1; preparePlayback and play both consume
        // numbers.
        playbackGateSequence += 1
        return "${playbackGateID(request)}:$playbackGateSequence"
    }

    private fun clearGateTracking() {
        pendingPlaybackGateID = null
        pendingPlaybackRequest = null
        activeStartedPlaybackGateEntries.clear()
    }

    /**
     * Pairs the coordinator's token for a started playback with the gate ID to finish when it
     * ends.
     */
    private data class StartedPlaybackGateEntry(
        val token: AudioPlaybackToken,
        val gateID: String
    )
}
