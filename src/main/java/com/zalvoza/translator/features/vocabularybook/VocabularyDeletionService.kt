/*
 * Deletes vocabulary records together with their local audio files, stopping playback first if it
 * belongs to what is being deleted. A single delete removes one store row and at most one file;
 * clearAll wipes the store and every referenced file. Stored audio paths are resolved under the
 * audio root directory before removal.
 */
package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.shared.persistence.JavaPersistenceAudioFileManager
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileManaging
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileRemover
import java.io.File

class VocabularyDeletionService(
    private val store: VocabularyBookStore,
    private val playbackService: VocabularyPlaybackService,
    private val audioRootDirectory: File,
    fileManager: PersistenceAudioFileManaging = JavaPersistenceAudioFileManager,
    log: (String) -> Unit = {},
) {
    private val audioFileRemover = PersistenceAudioFileRemover(
        fileManager,
        log,
        { failure -> "删除生词本音频失败：$failure" },
    )

    suspend fun delete(record: VocabularyRecord) {
        if (playbackService.playingRecordId == record.id) {
            playbackService.stop()
        }

        store.delete(record.key)
        record.audio?.localRelativePath?.let { relativePath ->
            audioFileRemover.deleteAudioFiles(listOf(makeAudioFile(relativePath).path))
        }
    }

    suspend fun clearAll() {
        // Read before deleteAll, since afterwards the store no longer references these paths.
        val referencedPaths = store.loadReferencedAudioRelativePaths()
        if (playbackService.playingRecordId != null) {
            playbackService.stop()
        }
        store.deleteAll()
        val paths = referencedPaths.map { path -> makeAudioFile(path).path }
        if (paths.isNotEmpty()) {
            audioFileRemover.deleteAudioFiles(paths)
        }
    }

    // Stored paths may already start with the audio root directory's name.
    private fun makeAudioFile(relativePath: String): File {
        // With a root named audio, a stored audio\x.m4a becomes audio/x.m4a, then x.m4a, resolved
        // under the root.
        val normalizedPath = relativePath.replace('\\', '/')
        val rootDirectoryName = audioRootDirectory.name
        val trimmedPath = normalizedPath.removePrefix("$rootDirectoryName/")
        return File(audioRootDirectory, trimmedPath)
    }
}
