/*
 * Tracks one translation segment as a state machine. The sealed `phase` is the single source of
 * truth: the read-only properties derive pipeline, MT and TTS request states, text, errors and
 * audio from it, and the apply methods move it forward. The expected path runs from processing in
 * AwaitingMT to one MT-stage outcome (text, MT failure, moderation block or failure, unsupported
 * language), and from AwaitingTTS to one TTS outcome. Each transition first checks the current
 * phase and returns silently if it does not match, so late or duplicate results leave the segment
 * untouched. Transitions also write latencies and failure details into the mutable `debugInfo`.
 */
package com.zalvoza.translator.features.expression.translation.session

import java.time.Instant

/**
 * Equality and hashCode come from the constructor properties, including the mutable phase and
 * language fields, so they change as the segment advances.
 */
data class TranslationSegment(
    val id: String,
    var orderIndex: Int,
    val sourceText: String,
    var sourceLanguage: String,
    var targetLanguage: String,
    var displaySourceLanguage: String,
    var displayTargetLanguage: String,
    val languageDisplayStyle: TranslationLanguageDisplayStyle,
    var phase: TranslationSegmentPhase,
    var playbackState: TranslationPlaybackState,
    var debugInfo: TranslationSegmentDebugInfo = TranslationSegmentDebugInfo(),
    val createdAt: Instant
) {
    /**
     * Reads the same phase helper as `translatedTextForDisplay`, so the two always return the same
     * value.
     */
    val translatedText: String?
        get() = phase.getTranslatedTextForDisplay()

    val translatedTextForDisplay: String?
        get() = phase.getTranslatedTextForDisplay()

    /**
     * The three failure kinds collapse into Failed, while moderation blocks and unsupported
     * languages keep their own states.
     */
    val pipelineState: TranslationPipelineState
        get() = when (phase) {
            TranslationSegmentPhase.Blocked -> TranslationPipelineState.Blocked
            TranslationSegmentPhase.UnsupportedLanguage -> TranslationPipelineState.Unsupported
            is TranslationSegmentPhase.Processing -> TranslationPipelineState.Processing
            is TranslationSegmentPhase.Completed -> TranslationPipelineState.Ready
            is TranslationSegmentPhase.MTFailed,
            is TranslationSegmentPhase.ModerationFailed,
            is TranslationSegmentPhase.TTSFailed -> TranslationPipelineState.Failed
            is TranslationSegmentPhase.Interrupted -> TranslationPipelineState.Interrupted
        }

    /**
     * Every phase reached after MT produced text reports Succeeded: AwaitingTTS, Completed,
     * TTSFailed, and an interruption while awaiting TTS. Blocked and UnsupportedLanguage report
     * Interrupted rather than Failed.
     */
    val mtRequestState: TranslationRequestState
        get() = when (val value = phase) {
            is TranslationSegmentPhase.Processing -> when (value.state) {
                TranslationSegmentProcessing.AwaitingMT -> TranslationRequestState.Requesting
                is TranslationSegmentProcessing.AwaitingTTS -> TranslationRequestState.Succeeded
            }
            is TranslationSegmentPhase.Completed -> TranslationRequestState.Succeeded
            is TranslationSegmentPhase.TTSFailed -> TranslationRequestState.Succeeded
            is TranslationSegmentPhase.MTFailed,
            is TranslationSegmentPhase.ModerationFailed -> TranslationRequestState.Failed
            TranslationSegmentPhase.Blocked,
            TranslationSegmentPhase.UnsupportedLanguage -> TranslationRequestState.Interrupted
            is TranslationSegmentPhase.Interrupted -> when (value.from) {
                TranslationSegmentProcessing.AwaitingMT -> TranslationRequestState.Interrupted
                is TranslationSegmentProcessing.AwaitingTTS -> TranslationRequestState.Succeeded
            }
        }

    /**
     * Stays Idle whenever MT never yielded text, including moderation and language outcomes, and
     * becomes Requesting only once the phase holds AwaitingTTS.
     */
    val ttsRequestState: TranslationRequestState
        get() = when (val value = phase) {
            is TranslationSegmentPhase.Processing -> when (value.state) {
                TranslationSegmentProcessing.AwaitingMT -> TranslationRequestState.Idle
                is TranslationSegmentProcessing.AwaitingTTS -> TranslationRequestState.Requesting
            }
            is TranslationSegmentPhase.MTFailed -> TranslationRequestState.Idle
            is TranslationSegmentPhase.ModerationFailed,
            TranslationSegmentPhase.Blocked,
            TranslationSegmentPhase.UnsupportedLanguage -> TranslationRequestState.Idle
            is TranslationSegmentPhase.Completed -> TranslationRequestState.Succeeded
            is TranslationSegmentPhase.TTSFailed -> TranslationRequestState.Failed
            is TranslationSegmentPhase.Interrupted -> when (value.from) {
                TranslationSegmentProcessing.AwaitingMT -> TranslationRequestState.Idle
                is TranslationSegmentProcessing.AwaitingTTS -> TranslationRequestState.Interrupted
            }
        }

    val errorMessage: String?
        get() = phase.getErrorMessage()

    /**
     * Deletion is allowed exactly when the phase reports itself as terminal.
     */
    val canDelete: Boolean
        get() = phase.isTerminal()

    val isProcessing: Boolean
        get() = phase is TranslationSegmentPhase.Processing

    val pendingTTSInput: PendingTTSInput?
        get() {
            // Returns null unless processing is at AwaitingTTS. The result pairs the id with the
            // MT text and the current `targetLanguage`, which `applyTranslationSuccess` may have
            // replaced.
            val value = phase as? TranslationSegmentPhase.Processing ?: return null
            val awaitingTTS = value.state as? TranslationSegmentProcessing.AwaitingTTS ?: return null
            return PendingTTSInput(
                id = id,
                translatedText = awaitingTTS.translatedText,
                targetLanguage = targetLanguage
            )
        }

    val playableAudio: TranslationAudioAsset?
        get() = phase.getPlayableAudio()

    /**
     * These three audio accessors return null whenever the phase has no playable audio.
     */
    val audioPath: String?
        get() = playableAudio?.path

    val audioFileSizeBytes: Long?
        get() = playableAudio?.fileSizeBytes

    val audioDurationSeconds: Double?
        get() = playableAudio?.durationSeconds

    fun applyMTSuccess(translatedText: String, latencyMS: Int? = null) {
        // Only a segment still waiting on MT accepts the result; an interrupted or finished
        // segment returns with nothing changed.
        if (phase != TranslationSegmentPhase.Processing(TranslationSegmentProcessing.AwaitingMT)) return
        // Only the MT latency is recorded here; failure fields are left as they were.
        debugInfo.mtLatencyMS = latencyMS
        phase = TranslationSegmentPhase.Processing(
            TranslationSegmentProcessing.AwaitingTTS(translatedText = translatedText)
        )
    }

    fun applyTranslationSuccess(
        sourceLanguage: String,
        targetLanguage: String,
        displaySourceLanguage: String,
        displayTargetLanguage: String,
        translatedText: String,
        latencyMS: Int? = null
    ) {
        // Checked here, before any field is written, so that a stale result cannot overwrite the
        // four language fields ahead of the check in `applyMTSuccess`.
        val value = phase as? TranslationSegmentPhase.Processing ?: return
        if (value.state != TranslationSegmentProcessing.AwaitingMT) return
        this.sourceLanguage = sourceLanguage
        this.targetLanguage = targetLanguage
        this.displaySourceLanguage = displaySourceLanguage
        this.displayTargetLanguage = displayTargetLanguage
        applyMTSuccess(translatedText = translatedText, latencyMS = latencyMS)
    }

    fun applyMTFailure(message: String?, latencyMS: Int? = null) {
        if (phase != TranslationSegmentPhase.Processing(TranslationSegmentProcessing.AwaitingMT)) return
        // Sets the latency, stage and message together, so `debugInfo` describes the same failure
        // as the new phase.
        debugInfo.mtLatencyMS = latencyMS
        debugInfo.failureStage = TranslationSegmentFailureStage.MT
        debugInfo.failureMessage = message
        phase = TranslationSegmentPhase.MTFailed(message)
    }

    fun applyModerationBlocked(latencyMS: Int? = null) {
        // Moderation runs while the segment is still in AwaitingMT, so its outcomes use the same
        // guard as the MT result.
        if (phase != TranslationSegmentPhase.Processing(TranslationSegmentProcessing.AwaitingMT)) return
        debugInfo.moderationLatencyMS = latencyMS
        // A block is not recorded as an error, so any earlier failure stage and message are
        // cleared.
        debugInfo.failureStage = null
        debugInfo.failureMessage = null
        phase = TranslationSegmentPhase.Blocked
    }

    fun applyModerationFailure(message: String?, latencyMS: Int? = null) {
        if (phase != TranslationSegmentPhase.Processing(TranslationSegmentProcessing.AwaitingMT)) return
        debugInfo.moderationLatencyMS = latencyMS
        debugInfo.failureStage = TranslationSegmentFailureStage.Moderation
        debugInfo.failureMessage = message
        phase = TranslationSegmentPhase.ModerationFailed(message)
    }

    /**
     * Unlike the other MT-stage outcomes, no latency is recorded here.
     */
    fun applyUnsupportedLanguage() {
        val value = phase as? TranslationSegmentPhase.Processing ?: return
        if (value.state != TranslationSegmentProcessing.AwaitingMT) return
        debugInfo.failureStage = null
        debugInfo.failureMessage = null
        phase = TranslationSegmentPhase.UnsupportedLanguage
    }

    fun applyTTSSuccess(
        audioPath: String,
        audioFileSizeBytes: Long?,
        audioDurationSeconds: Double?,
        latencyMS: Int? = null
    ) {
        val value = phase as? TranslationSegmentPhase.Processing ?: return
        // Requires AwaitingTTS, whose translated text is carried forward into Completed. File size
        // and duration are stored both in `debugInfo` and in the audio asset.
        val awaitingTTS = value.state as? TranslationSegmentProcessing.AwaitingTTS ?: return
        debugInfo.ttsLatencyMS = latencyMS
        debugInfo.ttsAudioFileSizeBytes = audioFileSizeBytes
        debugInfo.ttsAudioDurationSeconds = audioDurationSeconds
        debugInfo.failureStage = null
        debugInfo.failureMessage = null
        phase = TranslationSegmentPhase.Completed(
            translatedText = awaitingTTS.translatedText,
            audio = TranslationAudioAsset(
                path = audioPath,
                fileSizeBytes = audioFileSizeBytes,
                durationSeconds = audioDurationSeconds
            )
        )
    }

    /**
     * Like success, this applies only to AwaitingTTS. The translated text is kept, so it can still
     * be shown and `mtRequestState` still reports Succeeded.
     */
    fun applyTTSFailure(message: String?, latencyMS: Int? = null) {
        val value = phase as? TranslationSegmentPhase.Processing ?: return
        val awaitingTTS = value.state as? TranslationSegmentProcessing.AwaitingTTS ?: return
        debugInfo.ttsLatencyMS = latencyMS
        debugInfo.failureStage = TranslationSegmentFailureStage.TTS
        debugInfo.failureMessage = message
        phase = TranslationSegmentPhase.TTSFailed(
            translatedText = awaitingTTS.translatedText,
            message = message
        )
    }

    /**
     * Keeps the stage that was active. For example, Interrupted(AwaitingTTS) yields MT Succeeded
     * and TTS Interrupted, while Interrupted(AwaitingMT) yields MT Interrupted and TTS Idle.
     * Phases that are not processing are ignored.
     */
    fun interruptProcessing() {
        val value = phase as? TranslationSegmentPhase.Processing ?: return
        phase = TranslationSegmentPhase.Interrupted(value.state)
    }

    // A completed segment whose audio is gone falls back to a TTS failure that keeps the text.
    fun sanitizeMissingAudio() {
        // `debugInfo` is left as is, and the new failure carries a null message.
        val completed = phase as? TranslationSegmentPhase.Completed ?: return
        phase = TranslationSegmentPhase.TTSFailed(
            translatedText = completed.translatedText,
            message = null
        )
    }

}
