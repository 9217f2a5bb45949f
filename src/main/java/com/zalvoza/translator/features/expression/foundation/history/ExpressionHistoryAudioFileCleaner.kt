/*
 * Removes audio files that no remaining expression history entry references. It passes this
 * object's directory, fallback directory supplier, file manager, logger and failure message
 * builders to PersistenceOrphanAudioFileCleaner, which does the deletion.
 */
package com.zalvoza.translator.features.expression.foundation.history

import com.zalvoza.translator.shared.persistence.JavaPersistenceAudioFileManager
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileManaging
import java.io.File

class ExpressionHistoryAudioFileCleaner(
    private val audioDirectory: File?,
    private val defaultAudioDirectory: () -> File,
    private val fileManager: PersistenceAudioFileManaging = JavaPersistenceAudioFileManager,
    private val log: (String) -> Unit,
    private val enumerateDirectoryFailureMessage: (String) -> String,
    private val removeFileFailureMessage: (String) -> String
) {
    fun deleteOrphanAudioFiles(keeping: Set<String>) {
        // A new cleaner is built on each call. The kept paths are first normalized into an
        // insertion-ordered set, so entries that normalize to the same path count once.
        PersistenceOrphanAudioFileCleaner(
            audioDirectory = audioDirectory,
            defaultAudioDirectory = defaultAudioDirectory,
            fileManager = fileManager,
            log = log,
            enumerateDirectoryFailureMessage = enumerateDirectoryFailureMessage,
            removeFileFailureMessage = removeFileFailureMessage
        ).deleteOrphanAudioFiles(
            keeping = keeping.mapTo(linkedSetOf(), PersistencePathNormalizer::normalizedPath)
        )
    }
}
