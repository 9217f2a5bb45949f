/*
 * Keeps the requested audio paths in deletedPaths, in call order, and deletes no files.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

class RecordingScenarioPracticeAudioFileRemover : ScenarioPracticeAudioFileRemoving {
    val deletedPaths: MutableList<String> = mutableListOf()

    override suspend fun deleteAudioFiles(paths: Iterable<String>) {
        deletedPaths.addAll(paths)
    }
}
