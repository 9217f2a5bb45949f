package com.zalvoza.translator.services.tts

/**
 * Reads the playing time of a stored audio file, in seconds; null when it cannot be told.
 */
interface TTSAudioDurationProviding {
    suspend fun durationSeconds(fileURL: String): Double?
}
