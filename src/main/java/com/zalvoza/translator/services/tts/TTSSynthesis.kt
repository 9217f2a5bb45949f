package com.zalvoza.translator.services.tts

/** Result of a TTS synthesis request. `durationSeconds` is nullable when no duration is known. */
data class TTSSynthesis(
    val itemID: String,
    val audioFile: TTSStoredAudioFile,
    val durationSeconds: Double?,
    val audioRemoteURL: String?,
    val characters: Int?,
    val playbackTraceID: String? = null,
)
