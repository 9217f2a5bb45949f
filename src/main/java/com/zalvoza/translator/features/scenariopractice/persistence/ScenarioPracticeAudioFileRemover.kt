/*
 * Deletes cached audio files, one path at a time, through the injected file manager. Empty paths
 * are skipped and files that no longer exist are left alone. Any failure is passed to the injected
 * log function instead of being thrown.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.shared.observability.AppPersistenceLogger
import com.zalvoza.translator.shared.persistence.JavaPersistenceAudioFileManager
import com.zalvoza.translator.shared.persistence.PersistenceAudioFileManaging

class ScenarioPracticeAudioFileRemover(
    private val fileManager: PersistenceAudioFileManaging = JavaPersistenceAudioFileManager,
    private val log: (String) -> Unit = { message ->
        AppPersistenceLogger.logIssue(
            area = "情景练习音频",
            operation = "删除音频文件",
            message = message
        )
    }
) : ScenarioPracticeAudioFileRemoving {
    override suspend fun deleteAudioFiles(paths: Iterable<String>) {
        for (path in paths) {
            if (path.isEmpty()) continue

            // Each path has its own try, so one file that cannot be removed does not stop the
            // remaining paths from being processed.
            runCatching {
                if (fileManager.fileExists(path)) {
                    fileManager.removeItem(path)
                }
            }.onFailure { error ->
                log("Failed to delete audio file: ${error.message ?: error.toString()}")
            }
        }
    }
}
