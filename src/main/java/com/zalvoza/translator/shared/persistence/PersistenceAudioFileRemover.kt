/*
 * Deletes stored audio files by path through a PersistenceAudioFileManaging, logging each failure
 * instead of throwing, so one bad path does not stop the rest.
 */
package com.zalvoza.translator.shared.persistence

import java.util.concurrent.CancellationException

class PersistenceAudioFileRemover(
    private val fileManager: PersistenceAudioFileManaging = JavaPersistenceAudioFileManager,
    private val log: (String) -> Unit,
    private val removeFileFailureMessage: (String) -> String,
) {
    fun deleteAudioFiles(audioPaths: Sequence<String>) {
        audioPaths.forEach { path ->
            if (path.isEmpty()) {
                return@forEach
            }
            try {
                if (fileManager.fileExists(path)) {
                    fileManager.removeItem(path)
                }
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (error: Throwable) {
                // Falls back to toString when the error has no message.
                val description = error.message ?: error.toString()
                log(removeFileFailureMessage(description))
            }
        }
    }

    fun deleteAudioFiles(audioPaths: Iterable<String>) {
        deleteAudioFiles(audioPaths.asSequence())
    }
}
