/*
 * Plays audio across a textbook's word list and exposes status, error and the playing word part as
 * Compose state. A call to play can first await a readiness check. Then playNext picks a playable
 * index, and start hands the player a cached local file or the remote URL. Player events then
 * drive status, auto-advance and recovery. Every reset or start bumps a shared generation counter,
 * and callbacks and coroutines drop their work when their captured value no longer matches. On
 * failure a cached file is retried from the network, the word's media is refreshed once, and
 * combined playback skips failed words before giving up.
 */
package com.zalvoza.translator.features.textbooks

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Returns the URL for the requested part only if OkHttp parses it as an http or https URL, so a
 * blank or relative value counts as no audio.
 */
fun TextbookWord.audioUrl(part: TextbookPlaybackPart): String? {
    val candidate = when (part) {
        TextbookPlaybackPart.Word -> wordAudioUrl
        TextbookPlaybackPart.Example -> exampleAudioUrl
        TextbookPlaybackPart.Combined -> combinedAudioUrl
    }
    return candidate?.takeIf { it.toHttpUrlOrNull() != null }
}

class TextbookPlaybackController(
    private val player: TextbookAudioPlaying,
    private val media: TextbookMediaService,
    private val scope: CoroutineScope,
    private val onIndexChanged: (Int) -> Unit,
    private val onWordUpdated: (TextbookWord) -> Unit,
    private val canStartPlayback: () -> Boolean = { true },
    private val onPlaybackFailed: () -> Unit = {},
    private val requestPlayback: (suspend () -> Boolean)? = null,
) {
    // These are Compose state, so readers recompose when the controller changes them.
    var status by mutableStateOf(TextbookPlaybackStatus.Idle)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var wantsPlayback by mutableStateOf(false)
        private set

    var playingAudio by mutableStateOf<TextbookAudioPlayback?>(null)
        private set

    private var words: List<TextbookWord> = emptyList()
    private var index = 0
    private var part = TextbookPlaybackPart.Combined

    // Bumped to invalidate callbacks and jobs belonging to earlier playback attempts.
    private var generation = 0
    private var advanceJob: Job? = null
    private var readinessJob: Job? = null
    private var refreshJob: Job? = null
    // Allows one media refresh per item: playNext clears it, refreshAfterFailure sets it, and a
    // second failure on the same item fails outright.
    private var refreshed = false
    // True while a refresh runs; player events other than Interrupted are ignored meanwhile.
    private var refreshing = false
    // Indices that failed in the current combined run; nextPlayable skips them, so recovery cannot
    // loop. Cleared by play and after a word finishes normally.
    private val failedIndices = linkedSetOf<Int>()

    fun setWords(value: List<TextbookWord>) {
        // Stopping bumps the generation, so events from audio of the old list are ignored.
        stop()
        words = value
    }

    fun play(index: Int, part: TextbookPlaybackPart) {
        failedIndices.clear()
        val request = requestPlayback
        if (request == null) {
            playNext(index, part)
            return
        }
        resetPlayback(keepSession = true)
        error = null
        this.part = part
        wantsPlayback = true
        status = TextbookPlaybackStatus.Loading
        // The readiness result is discarded if a reset, a new play or a pause happens before it
        // returns.
        val token = generation
        readinessJob = scope.launch {
            val ready = request()
            if (isActive && token == generation && wantsPlayback) {
                readinessJob = null
                if (ready) playNext(index, part) else pause()
            }
        }
    }

    private fun playNext(index: Int, part: TextbookPlaybackPart) {
        if (!canStartPlayback()) {
            pause()
            return
        }
        resetPlayback(keepSession = true)
        error = null
        this.part = part
        // Combined mode wraps around to the first playable, non-failed word from index;
        // single-part mode accepts only that exact index.
        val next = if (part == TextbookPlaybackPart.Combined) {
            nextPlayable(index)
        } else {
            index.takeIf { it in words.indices && words[it].audioUrl(part) != null }
        }
        if (next == null) {
            fail(if (part == TextbookPlaybackPart.Combined) "暂无可播放的整合音频" else "暂无可播放的音频")
            return
        }
        this.index = next
        onIndexChanged(next)
        wantsPlayback = true
        // A new item gets its own single media refresh.
        refreshed = false
        start(expectedGeneration = generation)
    }

    fun toggle(index: Int) {
        if (wantsPlayback) pause() else play(index, TextbookPlaybackPart.Combined)
    }

    fun pause() {
        // Jobs are cancelled even when already paused, so a pending readiness check or queued
        // advance cannot resume playback.
        readinessJob?.cancel()
        readinessJob = null
        cancelPendingAdvance()
        if (!wantsPlayback) return
        // The generation is not bumped here, so player events still arrive; Playing and Waiting
        // are then ignored because wantsPlayback is false.
        wantsPlayback = false
        playingAudio = null
        status = TextbookPlaybackStatus.Paused
        player.pause()
    }

    fun onAppBackgrounded() {
        // Combined playback keeps running in the background; word or example playback pauses.
        if (part != TextbookPlaybackPart.Combined) pause()
    }

    fun onDeviceDisconnected() {
        pause()
        // Unlike a plain pause, this invalidates every in-flight event and refresh.
        generation += 1
        refreshJob?.cancel()
        refreshJob = null
        refreshing = false
        clearError()
    }

    fun stop() = resetPlayback(keepSession = false)

    private fun resetPlayback(keepSession: Boolean) {
        generation += 1
        readinessJob?.cancel()
        readinessJob = null
        cancelPendingAdvance()
        refreshJob?.cancel()
        refreshJob = null
        refreshing = false
        wantsPlayback = false
        playingAudio = null
        status = TextbookPlaybackStatus.Idle
        // stopForReplacement is used when another clip follows immediately, and a full stop
        // otherwise.
        if (keepSession) player.stopForReplacement() else player.stop()
    }

    fun close() {
        stop()
        player.release()
    }

    fun clearError() {
        error = null
    }

    // Visits each index once from `from`, wrapping around; with size 4 and from 2 it checks 2, 3,
    // 0, 1. An empty list yields null without dividing by zero.
    private fun nextPlayable(from: Int): Int? = words.indices
        .map { (from + it) % words.size }
        .firstOrNull { it !in failedIndices && words[it].audioUrl(TextbookPlaybackPart.Combined) != null }

    private fun start(expectedGeneration: Int, bypassCache: Boolean = false) {
        if (expectedGeneration != generation) return
        if (!canStartPlayback()) {
            pause()
            return
        }
        // Each start takes a fresh generation, so events from a replaced clip, including the one
        // before a cache-bypass retry, stop matching.
        val localGeneration = ++this.generation
        val word = words.getOrNull(index)
        val source = word?.let { it.audioUrl(part) }
        if (source == null) {
            fail("暂无可播放的音频")
            return
        }
        val request = TextbookAudioCacheRequest(words[index].bizId, part, source)
        // The cached file is preferred unless this is the retry after that file failed.
        val localSource = if (bypassCache) null else player.cache?.localFile(request)
        status = TextbookPlaybackStatus.Loading
        // Stale events are dropped, and while a refresh or queued advance is pending only
        // Interrupted passes, so pausing still works.
        player.play(localSource ?: source) { event ->
            if (localGeneration != generation ||
                (refreshing || advanceJob != null) && event != TextbookAudioEvent.Interrupted
            ) {
                return@play
            }
            when (event) {
                TextbookAudioEvent.Playing -> {
                    if (wantsPlayback) {
                        status = TextbookPlaybackStatus.Playing
                        playingAudio = when (part) {
                            // Only single-part playback marks a specific word and part as playing.
                            TextbookPlaybackPart.Combined -> null
                            TextbookPlaybackPart.Word -> TextbookAudioPlayback(words[index].id, TextbookAudioPart.Word)
                            TextbookPlaybackPart.Example -> TextbookAudioPlayback(words[index].id, TextbookAudioPart.Example)
                        }
                    }
                }
                TextbookAudioEvent.Waiting -> {
                    if (wantsPlayback) {
                        status = TextbookPlaybackStatus.Loading
                        playingAudio = null
                    }
                }
                TextbookAudioEvent.Finished -> {
                    playingAudio = null
                    if (wantsPlayback && part == TextbookPlaybackPart.Combined) {
                        if (!canStartPlayback()) {
                            pause()
                            return@play
                        }
                        // A word played to its end, so earlier failures are forgiven for the next
                        // pass.
                        failedIndices.clear()
                        advanceJob = scope.launch {
                            // Waits 1.2 s between words, then advances with wraparound unless the
                            // generation or intent changed meanwhile.
                            delay(1_200)
                            if (localGeneration == generation && wantsPlayback) {
                                advanceJob = null
                                playNext((index + 1) % words.size, part)
                            }
                        }
                    } else if (wantsPlayback) {
                        // A single word or example clip ends by returning to Idle.
                        stop()
                    }
                }
                TextbookAudioEvent.Interrupted -> pause()
                // A failed cached file is invalidated and retried once from the network. If
                // playback is no longer wanted, the generation is bumped so nothing later acts on
                // this clip.
                TextbookAudioEvent.Failed -> if (localSource != null) {
                    player.cache?.invalidate(request)
                    player.stopForReplacement()
                    if (wantsPlayback) start(localGeneration, bypassCache = true) else this.generation++
                } else {
                    refreshAfterFailure(localGeneration)
                }
            }
        }
        // Prefetch is skipped if an event has already superseded this clip or started a refresh.
        if (localGeneration == generation && !refreshing) {
            val nextIndex = if (part == TextbookPlaybackPart.Combined) {
                nextPlayable((index + 1) % words.size)
            } else {
                (index + 1).takeIf { it in words.indices }
            }?.takeIf { it != index }
            val nextRequest = nextIndex
                ?.let { words[it].audioUrl(part) }
                ?.let { TextbookAudioCacheRequest(words[nextIndex].bizId, part, it) }
            // Asks the cache to hold the current clip and the next one, if any.
            player.cache?.schedule(listOfNotNull(request, nextRequest))
        }
    }

    private fun cancelPendingAdvance() {
        advanceJob?.cancel()
        advanceJob = null
    }

    private fun refreshAfterFailure(token: Int) {
        if (refreshing) return
        if (refreshed) {
            fail("音频播放失败，请重试")
            return
        }
        refreshed = true
        refreshing = true
        playingAudio = null
        player.stopForReplacement()
        if (wantsPlayback) status = TextbookPlaybackStatus.Loading
        // The broken clip is stopped and its cache entry dropped before fresh URLs are requested.
        val word = words[index]
        word.audioUrl(part)?.let { player.cache?.invalidate(TextbookAudioCacheRequest(word.bizId, part, it)) }
        refreshJob = scope.launch {
            try {
                val refreshed = word.replacingMedia(media.refreshMedia(TextbookMediaRequest(word.bizId)))
                // The result is discarded if playback was reset or restarted while the request
                // ran.
                if (token != generation) return@launch
                // Drops cache entries, keyed by the old URLs, for parts whose refreshed URL is
                // missing or invalid.
                TextbookPlaybackPart.entries
                    .filter { part -> refreshed.audioUrl(part) == null }
                    .forEach { part ->
                        word.audioUrl(part)?.let { player.cache?.invalidate(TextbookAudioCacheRequest(word.bizId, part, it)) }
                    }
                words = words.map { if (it.bizId == refreshed.bizId) refreshed else it }
                onWordUpdated(refreshed)
                refreshing = false
                if (refreshed.audioUrl(part) == null) {
                    fail("该音频已不可用，请重新加载教材")
                } else if (wantsPlayback) {
                    // The token still equals generation here, so start's guard passes.
                    start(expectedGeneration = token)
                }
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled refresh ends instead of being reported as a
                // failure.
                throw error
            } catch (error: Exception) {
                if (token == generation) {
                    fail((error as? TextbookRequestError)?.message ?: "音频加载失败，请重试")
                }
            }
        }
    }

    private fun fail(message: String) {
        // Skips a failing word during active combined playback. With words 0 to 2 and word 1
        // failing, the search tries 2, then 0, then 1, and picks 2; onPlaybackFailed is still
        // called.
        if (wantsPlayback && part == TextbookPlaybackPart.Combined && index in words.indices) {
            failedIndices += index
            val recovery = nextPlayable((index + 1) % words.size)
            if (recovery != null) {
                onPlaybackFailed()
                playNext(recovery, part)
                return
            }
        }
        // stop resets status to Idle, so Failed and the message must be set after it.
        stop()
        status = TextbookPlaybackStatus.Failed
        error = message
        onPlaybackFailed()
    }
}
