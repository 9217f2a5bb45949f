/*
 * Loads translation history at startup by handing translation-specific callbacks to the shared
 * ExpressionHistoryStartupLoader, which builds the store, restores its items and removes audio
 * files no item references. Restoration reads one startup snapshot from the store and sanitizes
 * each segment in two passes: first the shared step for interrupted processing and missing audio,
 * then a duration correction for completed segments taken from their WAV file. The restoration
 * workflow is given upsertSegments as its persist callback. Issues are reported through
 * logTranslationHistoryIssue unless other callbacks are injected.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryAudioFileCleaner
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryRestorationSupport
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryRestorationWorkflow
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistorySnapshot
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryStartupLoadResult
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryStartupLoader
import com.zalvoza.translator.features.expression.translation.session.TranslationSegment
import com.zalvoza.translator.features.expression.translation.session.TranslationSegmentPhase
import com.zalvoza.translator.shared.audio.utils.WavAudioDurationParser
import com.zalvoza.translator.shared.persistence.JavaPersistenceAudioFileManager
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileManaging
import java.io.File
import kotlin.math.abs

/**
 * When audioDirectory is null the default directory is the relative path TranslationTTSAudio. In
 * the default cleanup lambda, fileManager and audioDirectory are the lambda's own arguments, while
 * defaultAudioDirectory is the constructor's.
 */
class TranslationHistoryStartupLoader(
    private val storeFactory: () -> TranslationHistoryStore,
    private val fileManager: PersistenceAudioFileManaging = JavaPersistenceAudioFileManager,
    private val audioDirectory: File?,
    private val defaultAudioDirectory: () -> File = { audioDirectory ?: File("TranslationTTSAudio") },
    private val cleanOrphanAudioFiles: (PersistenceAudioFileManaging, File?, Set<String>) -> Unit = { fileManager, audioDirectory, referencedPaths ->
        ExpressionHistoryAudioFileCleaner(
            audioDirectory = audioDirectory,
            defaultAudioDirectory = defaultAudioDirectory,
            fileManager = fileManager,
            log = ::logTranslationHistoryIssue,
            enumerateDirectoryFailureMessage = { reason -> "Failed to enumerate translation audio directory: $reason" },
            removeFileFailureMessage = { reason -> "Failed to remove translation audio file: $reason" }
        ).deleteOrphanAudioFiles(referencedPaths)
    },
    private val logInitializationFailure: (String) -> Unit = ::logTranslationHistoryIssue
) {
    // Each call builds a fresh shared loader, so nothing is carried over between loads.
    suspend fun load(): ExpressionHistoryStartupLoadResult<TranslationHistoryStore, TranslationSegment> {
        return ExpressionHistoryStartupLoader(
            storeFactory = storeFactory,
            fileManager = fileManager,
            audioDirectory = audioDirectory,
            restoreItems = { store, fileManager -> restorationWorkflow.restore(store, fileManager) },
            cleanOrphanAudioFiles = cleanOrphanAudioFiles,
            logInitializationFailure = logInitializationFailure
        ).load()
    }

    // A getter rather than a stored value, so each access builds a new workflow. The interrupt and
    // missing-audio callbacks call their sanitizers on a copy whose debugInfo is also a separate
    // copy, leaving the loaded segment untouched.
    private val restorationWorkflow: ExpressionHistoryRestorationWorkflow<TranslationSegment, TranslationHistoryStore>
        get() = ExpressionHistoryRestorationWorkflow<TranslationSegment, TranslationHistoryStore>(
            loadSnapshot = { store ->
                store.loadStartupSnapshot().let { snapshot ->
                    ExpressionHistorySnapshot(snapshot.segments, snapshot.referencedAudioPaths)
                }
            },
            sanitizeItem = { segment, fileManager ->
                sanitizeRestoredAudioDuration(
                    ExpressionHistoryRestorationSupport.sanitizeRestoredItem(
                        item = segment,
                        fileManager = fileManager,
                        isProcessing = { it.isProcessing },
                        interruptProcessing = { current ->
                            current.copy(debugInfo = current.debugInfo.copy()).also { it.interruptProcessing() }
                        },
                        audioPath = { it.audioPath },
                        sanitizeMissingAudio = { current ->
                            current.copy(debugInfo = current.debugInfo.copy()).also { it.sanitizeMissingAudio() }
                        }
                    )
                )
            },
            persistCorrectedItems = { store, segments -> store.upsertSegments(segments) },
            log = ::logTranslationHistoryIssue
        )

    // Re-reads the WAV file so a restored completed segment reports the actual audio duration.
    private fun sanitizeRestoredAudioDuration(segment: TranslationSegment): TranslationSegment {
        // Only Completed segments carry audio to check; every other phase passes through
        // unchanged.
        val completed = segment.phase as? TranslationSegmentPhase.Completed ?: return segment
        // If the parser yields null, the stored durations are kept as they are.
        val durationSeconds = WavAudioDurationParser.durationSeconds(File(completed.audio.path)) ?: return segment
        // Both stored durations must match the parsed value to skip the rewrite. For example, an
        // audio duration of 2.0, a debug duration of null and a parsed value of 2.0004 give a null
        // debug value, which fails, so both fields become 2.0004.
        if (
            durationMatches(completed.audio.durationSeconds, durationSeconds) &&
            durationMatches(segment.debugInfo.ttsAudioDurationSeconds, durationSeconds)
        ) {
            return segment
        }

        // Returns a new segment, so any change reaches the store only through the workflow's
        // persist step.
        return segment.copy(
            phase = completed.copy(
                audio = completed.audio.copy(durationSeconds = durationSeconds)
            ),
            debugInfo = segment.debugInfo.copy(ttsAudioDurationSeconds = durationSeconds)
        )
    }

    // Tolerance is strictly under 0.001 s, so 1.0 vs 1.0005 matches and 1.0 vs 1.002 does not. A
    // null stored value never matches.
    private fun durationMatches(left: Double?, right: Double): Boolean =
        left != null && abs(left - right) < 0.001
}
