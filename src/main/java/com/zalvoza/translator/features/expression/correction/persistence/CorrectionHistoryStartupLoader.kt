/*
 * Loads the correction history at startup by plugging correction-specific steps into the shared
 * expression history loader and restoration workflow. load() passes the store factory, file
 * manager and audio directory to the generic loader. Its restore step runs the workflow. The
 * workflow reads the store's startup snapshot, sanitizes each segment and hands the corrected
 * segments back to the store through upsertSegments. Sanitizing first applies the shared
 * processing and missing-audio fixes, then rechecks the WAV duration of completed audio.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import com.zalvoza.translator.features.expression.correction.session.CorrectionSegment
import com.zalvoza.translator.features.expression.correction.session.CorrectionSegmentPhase
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryAudioFileCleaner
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryRestorationSupport
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryRestorationWorkflow
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryStartupLoadResult
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistoryStartupLoader
import com.zalvoza.translator.features.expression.foundation.history.ExpressionHistorySnapshot
import com.zalvoza.translator.shared.audio.utils.WavAudioDurationParser
import com.zalvoza.translator.shared.persistence.JavaPersistenceAudioFileManager
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileManaging
import java.io.File
import kotlin.math.abs

/**
 * Every collaborator is injectable. By default the audio directory resolves to the given one, or
 * else to a relative CorrectionTTSAudio folder. The default cleanup passes the referenced paths to
 * the shared cleaner's deleteOrphanAudioFiles, and that cleaner reports enumerate and remove
 * failures through logCorrectionHistoryIssue.
 */
internal class CorrectionHistoryStartupLoader(
    private val storeFactory: () -> CorrectionHistoryStore,
    private val fileManager: PersistenceAudioFileManaging = JavaPersistenceAudioFileManager,
    private val audioDirectory: File? = null,
    private val defaultAudioDirectory: () -> File = {
        audioDirectory ?: File("CorrectionTTSAudio")
    },
    private val cleanOrphanAudioFiles: (
        fileManager: PersistenceAudioFileManaging,
        audioDirectory: File?,
        referencedAudioPaths: Set<String>,
    ) -> Unit = { managedFileManager, managedAudioDirectory, referencedAudioPaths ->
        ExpressionHistoryAudioFileCleaner(
            audioDirectory = managedAudioDirectory,
            defaultAudioDirectory = defaultAudioDirectory,
            fileManager = managedFileManager,
            log = ::logCorrectionHistoryIssue,
            enumerateDirectoryFailureMessage = {
                "Failed to enumerate correction audio directory: $it"
            },
            removeFileFailureMessage = {
                "Failed to remove correction audio file: $it"
            },
        ).deleteOrphanAudioFiles(referencedAudioPaths)
    },
    private val logInitializationFailure: (String) -> Unit = ::logCorrectionHistoryIssue,
) {
    // This is a getter, so every access builds a fresh workflow. The shared sanitizer works on
    // copies whose debugInfo is copied too, so the in-place interruptProcessing and
    // sanitizeMissingAudio calls do not act on the loaded segment's own debugInfo object. Its
    // result then has its WAV duration rechecked.
    private val restorationWorkflow
        get() = ExpressionHistoryRestorationWorkflow<CorrectionSegment, CorrectionHistoryStore>(
            loadSnapshot = { store ->
                val snapshot = store.loadStartupSnapshot()
                ExpressionHistorySnapshot(
                    items = snapshot.segments,
                    referencedAudioPaths = snapshot.referencedAudioPaths,
                )
            },
            sanitizeItem = { segment, fileManager ->
                sanitizeRestoredAudioDuration(
                    ExpressionHistoryRestorationSupport.sanitizeRestoredItem(
                        item = segment,
                        fileManager = fileManager,
                        isProcessing = { it.isProcessing },
                        interruptProcessing = { it.copy(debugInfo = it.debugInfo.copy()).apply { interruptProcessing() } },
                        audioPath = { it.audioPath },
                        sanitizeMissingAudio = { it.copy(debugInfo = it.debugInfo.copy()).apply { sanitizeMissingAudio() } },
                    ),
                )
            },
            persistCorrectedItems = { store, segments -> store.upsertSegments(segments) },
            log = ::logCorrectionHistoryIssue,
        )

    // Builds a new generic loader on each call and returns that loader's result. The restore step
    // runs the workflow above against the store and the cleanup file manager the loader supplies.
    suspend fun load(): ExpressionHistoryStartupLoadResult<CorrectionHistoryStore, CorrectionSegment> {
        return ExpressionHistoryStartupLoader<CorrectionHistoryStore, CorrectionSegment>(
            storeFactory = storeFactory,
            fileManager = fileManager,
            audioDirectory = audioDirectory,
            restoreItems = { store, cleanupFileManager ->
                restorationWorkflow.restore(store, cleanupFileManager)
            },
            cleanOrphanAudioFiles = cleanOrphanAudioFiles,
            logInitializationFailure = logInitializationFailure,
        ).load()
    }

    // Re-reads the WAV duration of a completed segment and updates the stored values when they differ.
    private fun sanitizeRestoredAudioDuration(segment: CorrectionSegment): CorrectionSegment {
        // Only a completed phase has an audio asset to check; any other phase is returned
        // unchanged.
        val currentAsset = (segment.phase as? CorrectionSegmentPhase.Completed)?.audio
            ?: return segment
        // When the parser yields no duration, the stored values are kept untouched.
        val durationSeconds = WavAudioDurationParser.durationSeconds(File(currentAsset.path))
            ?: run { return segment }
        // Both the asset and the debug info must match. For example, a stored 2.0 against a parsed
        // 2.0004 counts as equal, while a null stored value never matches and forces a rewrite.
        if (
            currentAsset.durationSeconds.matchesDurationSeconds(durationSeconds) &&
            segment.debugInfo.ttsAudioDurationSeconds.matchesDurationSeconds(durationSeconds)
        ) {
            return segment
        }
        // The cast cannot fail here, because currentAsset was only found on a Completed phase.
        // Both duration fields get the parsed value so they agree afterwards.
        return segment.copy(
            phase = (segment.phase as CorrectionSegmentPhase.Completed).copy(
                audio = currentAsset.copy(
                    durationSeconds = durationSeconds,
                ),
            ),
            debugInfo = segment.debugInfo.copy(
                ttsAudioDurationSeconds = durationSeconds,
            ),
        )
    }

    // The tolerance is strictly below 0.001 seconds, so 1.5 and 1.5009 match but 1.5 and 1.502 do
    // not; a null receiver is always a mismatch.
    private fun Double?.matchesDurationSeconds(expected: Double): Boolean =
        this != null && abs(this - expected) < 0.001
}
