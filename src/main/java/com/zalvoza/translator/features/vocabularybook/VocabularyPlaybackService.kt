/*
 * Flow of one play: resolve the stored path, stop earlier audio, stamp a fresh context and publish
 * the record id under the lock, then hand a manual request to the coordinator. The coordinator's
 * Finished, Stopped and Failed events arrive through an observer registered at construction and
 * reset the id only when they carry the context still held. Calling close stops audio and cancels
 * that observer.
 */
package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.services.audio.AudioPlaybackContextScope
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinating
import com.zalvoza.translator.services.audio.AudioPlaybackIntent
import com.zalvoza.translator.services.audio.AudioPlaybackRequest
import com.zalvoza.translator.services.audio.CoordinatedAudioPlaybackEvent
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every context this service creates carries this scope, so contexts differ only by generation.
 */
internal val vocabularyBookPlaybackScope =
    AudioPlaybackContextScope(rawValue = "vocabularyBook")

/**
 * Sends an Audio-domain event to AppLogger.shared; level defaults to Info.
 */
internal fun logVocabularyPlayback(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList(),
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Audio,
            level = level,
            name = name,
            message = message,
            fields = fields,
        ),
    )
}

/**
 * Plays a record's stored word audio through the app's playback coordinator, one record at a
 * time, and publishes which record is playing. Stored audio paths are resolved against
 * audioRootDirectory the same way VocabularyDeletionService resolves them.
 */
class VocabularyPlaybackService(
    private val audioPlaybackCoordinator: AudioPlaybackCoordinating,
    private val audioRootDirectory: File,
) {
    /**
     * Guards generation, currentContext and writes to the playing-id state, which play, stop and
     * the event observer can reach from different threads.
     */
    private val lock = Any()
    /**
     * SupervisorJob keeps a failing child from cancelling the scope; close cancels it.
     */
    private val observerScope = CoroutineScope(SupervisorJob())
    private val mutablePlayingRecordIdState = MutableStateFlow<String?>(null)
    val playingRecordIdState: StateFlow<String?> = mutablePlayingRecordIdState.asStateFlow()
    val playingRecordId: String?
        get() = mutablePlayingRecordIdState.value

    // Each play gets a new context generation, so a late event of an earlier play never clears a
    // newer one.
    private var generation = 0L
    /**
     * Null while idle; compared with equals in clearIfCurrent.
     */
    private var currentContext: AudioPlaybackContext? = null

    /**
     * Registered at construction, so events can arrive before the first play and after a stop.
     */
    private val observation = audioPlaybackCoordinator.addPlaybackEventObserver(observerScope) { event ->
        handlePlaybackEvent(event)
    }

    suspend fun play(record: VocabularyRecord): VocabularyPlaybackOutcome {
        val relativePath = record.audio?.localRelativePath
        val file = relativePath?.let(::makeAudioFile)
        // A missing path and a path that is absent or a directory both fail here, before stop(),
        // so audio already playing keeps playing.
        if (file == null || !file.isFile) {
            logVocabularyPlayback(
                level = AppLogLevel.Warning,
                name = "生词本音频缺失",
                message = "生词本词条没有可播放的本地音频",
                fields = listOf(
                    AppLogField.string("词典Key", record.key),
                    AppLogField.string("音频相对路径", relativePath),
                ),
            )
            return VocabularyPlaybackOutcome.Failed
        }
        // The coordinator's Stopped event for the old context is then ignored by clearIfCurrent
        // once the new context is set.
        stop()
        // Bumping generation, storing the context and publishing the id in one block keeps them
        // consistent for a concurrent clearIfCurrent.
        val context = synchronized(lock) {
            generation += 1
            AudioPlaybackContext(scope = vocabularyBookPlaybackScope, generation = generation).also {
                currentContext = it
                mutablePlayingRecordIdState.value = record.id
            }
        }
        // The id is published before playManual, so the Started event needs no handling.
        return try {
            // record.audio is non-null here, because a null audio leaves file null and returns
            // above.
            audioPlaybackCoordinator.playManual(
                AudioPlaybackRequest(
                    context = context,
                    itemID = record.id,
                    orderKey = 0,
                    filePath = file.path,
                    intent = AudioPlaybackIntent.Manual,
                    playbackTraceID = record.audio.playbackTraceId,
                ),
            )
            logVocabularyPlayback(
                name = "生词本音频播放",
                message = "开始播放生词本词条音频",
                fields = listOf(AppLogField.string("词典Key", record.key)),
            )
            VocabularyPlaybackOutcome.Playing(record.id)
        } catch (error: CancellationException) {
            // Rethrown so the caller's cancellation propagates instead of becoming Failed.
            throw error
        } catch (error: Throwable) {
            // Clears only if no newer play has replaced this context.
            clearIfCurrent(context)
            logVocabularyPlayback(
                level = AppLogLevel.Error,
                name = "生词本音频播放失败",
                message = "生词本词条音频无法开始播放",
                fields = listOf(AppLogField.string("词典Key", record.key)) + AppLogField.errorSummary(error),
            )
            VocabularyPlaybackOutcome.Failed
        }
    }

    /**
     * Reports Stopped even when nothing was playing; the coordinator is only called if a context
     * was held, and only after the lock is released.
     */
    fun stop(): VocabularyPlaybackOutcome {
        val context = synchronized(lock) {
            currentContext.also {
                currentContext = null
                mutablePlayingRecordIdState.value = null
            }
        }
        context?.let { audioPlaybackCoordinator.stopAndClear(it) }
        return VocabularyPlaybackOutcome.Stopped
    }

    /**
     * stop runs first, while the observer is still active.
     */
    fun close() {
        stop()
        observation.cancel()
        observerScope.cancel()
    }

    /**
     * Terminal events from the coordinator reset the playing id through clearIfCurrent.
     */
    private fun handlePlaybackEvent(event: CoordinatedAudioPlaybackEvent) {
        when (event) {
            is CoordinatedAudioPlaybackEvent.Started -> Unit
            is CoordinatedAudioPlaybackEvent.Finished,
            is CoordinatedAudioPlaybackEvent.Stopped,
            is CoordinatedAudioPlaybackEvent.Failed -> clearIfCurrent(event.request.context)
        }
    }

    private fun clearIfCurrent(context: AudioPlaybackContext) {
        synchronized(lock) {
            // An event for an older generation leaves a newer play's state untouched.
            if (currentContext != context) return
            currentContext = null
            mutablePlayingRecordIdState.value = null
        }
    }

    private fun makeAudioFile(relativePath: String): File {
        val normalizedPath = relativePath.replace('\\', '/')
        // With root /data/audio, "audio\words\a.mp3" becomes "audio/words/a.mp3", loses the
        // "audio/" prefix and resolves to /data/audio/words/a.mp3; "words/a.mp3" is kept whole.
        return File(audioRootDirectory, normalizedPath.removePrefix("${audioRootDirectory.name}/"))
    }
}
