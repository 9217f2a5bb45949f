/*
 * Contract for deleting a batch of audio files by path.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

interface ScenarioPracticeAudioFileRemoving {
    suspend fun deleteAudioFiles(paths: Iterable<String>)
}
