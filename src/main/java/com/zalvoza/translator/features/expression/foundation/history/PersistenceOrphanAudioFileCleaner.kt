/*
 * Deletes files in the audio directory whose normalized path is not in a keep set, handing those
 * orphans to PersistenceAudioFileRemover. A missing directory or a failed listing ends the run
 * with nothing deleted, and only the listing failure is logged.
 */
package com.zalvoza.translator.features.expression.foundation.history

import com.zalvoza.translator.shared.persistence.JavaPersistenceAudioFileManager
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileManaging
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileRemover
import java.io.File
import java.util.concurrent.CancellationException

class PersistenceOrphanAudioFileCleaner(
    private val audioDirectory: File?,
    private val defaultAudioDirectory: () -> File,
    private val fileManager: PersistenceAudioFileManaging = JavaPersistenceAudioFileManager,
    private val log: (String) -> Unit,
    private val enumerateDirectoryFailureMessage: (String) -> String,
    private val removeFileFailureMessage: (String) -> String
) {
    fun deleteOrphanAudioFiles(keeping: Set<String>) {
        // The configured directory wins, and the default is computed only when none was given.
        val directory = audioDirectory ?: defaultAudioDirectory()
        if (!directory.exists()) {
            return
        }

        val files = try {
            // A null listing counts as an empty directory.
            directory.listFiles()?.toList().orEmpty()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            log(
                enumerateDirectoryFailureMessage(
                    error.message ?: error.toString()
                )
            )
            return
        }

        // Entries in keeping must already be normalized, because each file is compared only after
        // normalization; an unnormalized entry never matches, so its file is deleted. The remover
        // receives the raw path.
        files.asSequence()
            .filterNot { file ->
                keeping.contains(PersistencePathNormalizer.normalizedPath(file.path))
            }
            .map(File::getPath)
            .asIterable()
            .let { orphanPaths ->
                PersistenceAudioFileRemover(
                    fileManager = fileManager,
                    log = log,
                    removeFileFailureMessage = removeFileFailureMessage
                ).deleteAudioFiles(orphanPaths)
            }
    }
}
