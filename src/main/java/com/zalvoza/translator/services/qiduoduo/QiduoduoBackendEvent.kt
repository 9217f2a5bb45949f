/*
 * A consumer can match these exhaustively with when. They cover speech boundaries, recognition
 * text, streamed and final translation, a correction review and the audio file's start and stop.
 * Interrupted, Completed, ContentFiltered, UnsupportedLanguage and Failed carry outcomes.
 */
package com.zalvoza.translator.services.qiduoduo

/**
 * Business events of one Qiduoduo backend turn, as QiduoduoBackendSession reads them off the
 * WebSocket; turnID is the backend's turn ID (null for failures of the connection itself).
 */
sealed interface QiduoduoBackendEvent {
    data object UserStartedSpeaking : QiduoduoBackendEvent

    data object UserStoppedSpeaking : QiduoduoBackendEvent

    /**
     * isFinal separates interim recognition text from the settled text for the turn.
     */
    data class Transcription(
        val text: String,
        val isFinal: Boolean,
        val language: String,
        val turnID: String,
    ) : QiduoduoBackendEvent

    data class SourceFinal(
        val text: String,
        val sourceLanguage: String?,
        val targetLanguage: String?,
        val turnID: String,
    ) : QiduoduoBackendEvent

    /**
     * TargetDelta carries streamed translation text, and TargetFinal carries the finished
     * translation.
     */
    data class TargetDelta(val text: String, val turnID: String) : QiduoduoBackendEvent

    data class TargetFinal(val text: String, val turnID: String) : QiduoduoBackendEvent

    data class CorrectionReview(
        val message: String,
        val correctedSentence: String?,
        val result: Int?,
        val turnID: String,
    ) : QiduoduoBackendEvent

    data class AudioStarted(val turnID: String, val filePath: String) : QiduoduoBackendEvent

    /**
     * Unlike AudioStarted, the path and duration may be null here, while byteCount is always
     * given.
     */
    data class AudioStopped(
        val turnID: String,
        val filePath: String?,
        val byteCount: Long,
        val durationSeconds: Double?,
    ) : QiduoduoBackendEvent

    data class Interrupted(val turnID: String) : QiduoduoBackendEvent

    data class Completed(val turnID: String) : QiduoduoBackendEvent

    data class ContentFiltered(val turnID: String) : QiduoduoBackendEvent

    data class UnsupportedLanguage(val turnID: String) : QiduoduoBackendEvent

    /**
     * Failed is the only event whose turnID may be null, and stage names where the failure
     * happened.
     */
    data class Failed(val turnID: String?, val stage: String, val message: String) : QiduoduoBackendEvent
}
