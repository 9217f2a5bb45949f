/*
 * Pairs a stored audio file's location string with its size in bytes.
 */
package com.zalvoza.translator.services.tts

data class TTSStoredAudioFile(
    val fileURL: String,
    val fileSizeBytes: Long,
)
