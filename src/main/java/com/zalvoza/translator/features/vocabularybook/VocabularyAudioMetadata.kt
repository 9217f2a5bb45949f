/*
 * Audio details stored with a vocabulary record after TTS; every field may be null.
 */
package com.zalvoza.translator.features.vocabularybook

data class VocabularyAudioMetadata(
    val localRelativePath: String?,
    val durationSeconds: Double?,
    val remoteUrl: String?,
    val ttsCharacters: Int?,
    val playbackTraceId: String?,
)
