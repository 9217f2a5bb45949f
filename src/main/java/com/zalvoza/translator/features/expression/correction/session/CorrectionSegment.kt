/*
 * Tracks one segment of source text as it goes through a correction request and then a TTS
 * request. The phase is the only stored progress state: the pipeline state, the two request
 * states, the display text and the audio are all worked out from it on every read. The apply
 * methods move the phase forward in a fixed order. The correction result comes first (to awaiting
 * TTS, Blocked or CorrectionFailed), then the TTS result (Completed or TTSFailed). Each apply
 * method returns without changes when the phase does not match, and debugInfo is updated next to
 * each transition.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionReviewPayload
import java.time.Instant

data class CorrectionSegment(
    val id: String,
    var orderIndex: Int,
    val sourceText: String,
    var phase: CorrectionSegmentPhase,
    var playbackState: CorrectionPlaybackState,
    var debugInfo: CorrectionDebugInfo = CorrectionDebugInfo(),
    val createdAt: Instant
) {
    /**
     * Folds the phase into one coarse state, so a correction failure and a TTS failure both report
     * Failed.
     */
    val pipelineState: CorrectionPipelineState
        get() = when (val current = phase) {
            is CorrectionSegmentPhase.Processing -> CorrectionPipelineState.Processing
            is CorrectionSegmentPhase.Completed -> CorrectionPipelineState.Ready
            is CorrectionSegmentPhase.CorrectionFailed,
            is CorrectionSegmentPhase.TTSFailed -> CorrectionPipelineState.Failed

            CorrectionSegmentPhase.Blocked -> CorrectionPipelineState.Blocked
            is CorrectionSegmentPhase.Interrupted -> CorrectionPipelineState.Interrupted
        }

    /**
     * Once a segment leaves AwaitingCorrection, the correction counts as Succeeded. For example,
     * Interrupted from AwaitingTTS and Blocked both report Succeeded, and Interrupted only shows
     * up here when the interrupt came during AwaitingCorrection.
     */
    val correctionRequestState: CorrectionRequestState
        get() = when (val current = phase) {
            is CorrectionSegmentPhase.Processing -> when (current.state) {
                CorrectionSegmentProcessing.AwaitingCorrection -> CorrectionRequestState.Requesting
                is CorrectionSegmentProcessing.AwaitingTTS -> CorrectionRequestState.Succeeded
            }
            is CorrectionSegmentPhase.Completed,
            is CorrectionSegmentPhase.TTSFailed,
            CorrectionSegmentPhase.Blocked -> CorrectionRequestState.Succeeded
            is CorrectionSegmentPhase.CorrectionFailed -> CorrectionRequestState.Failed
            is CorrectionSegmentPhase.Interrupted -> when (val from = current.from) {
                CorrectionSegmentProcessing.AwaitingCorrection -> CorrectionRequestState.Interrupted
                is CorrectionSegmentProcessing.AwaitingTTS -> CorrectionRequestState.Succeeded
            }
        }

    /**
     * Reports Idle for every phase that never reached TTS: awaiting correction, CorrectionFailed,
     * Blocked, or interrupted before TTS.
     */
    val ttsRequestState: CorrectionRequestState
        get() = when (val current = phase) {
            is CorrectionSegmentPhase.Processing -> when (current.state) {
                CorrectionSegmentProcessing.AwaitingCorrection -> CorrectionRequestState.Idle
                is CorrectionSegmentProcessing.AwaitingTTS -> CorrectionRequestState.Requesting
            }
            is CorrectionSegmentPhase.CorrectionFailed,
            CorrectionSegmentPhase.Blocked -> CorrectionRequestState.Idle
            is CorrectionSegmentPhase.Completed -> CorrectionRequestState.Succeeded
            is CorrectionSegmentPhase.TTSFailed -> CorrectionRequestState.Failed
            is CorrectionSegmentPhase.Interrupted -> when (val from = current.from) {
                CorrectionSegmentProcessing.AwaitingCorrection -> CorrectionRequestState.Idle
                is CorrectionSegmentProcessing.AwaitingTTS -> CorrectionRequestState.Interrupted
            }
        }

    val reviewForDisplay: CorrectionReviewPayload?
        get() = phase.reviewForDisplay

    val messageForDisplay: String?
        get() = phase.messageForDisplay

    val correctedSentenceForDisplay: String?
        get() = phase.correctedTextForDisplay

    /**
     * This and correctedText only pass the phase's correctedTextForDisplay along.
     */
    val correctedTextForDisplay: String?
        get() = correctedSentenceForDisplay

    val correctedText: String?
        get() = correctedTextForDisplay

    val playableAudio: CorrectionAudioAsset?
        get() = phase.playableAudio

    val isProcessing: Boolean
        get() = phase is CorrectionSegmentPhase.Processing

    /**
     * Deleting is tied to the phase reporting itself terminal, so Processing segments cannot be
     * deleted.
     */
    val canDelete: Boolean
        get() = phase.isTerminal

    val audioPath: String?
        get() = playableAudio?.path

    val audioFileSizeBytes: Long?
        get() = playableAudio?.fileSizeBytes

    val audioDurationSeconds: Double?
        get() = playableAudio?.durationSeconds

    val errorMessage: String?
        get() = phase.errorMessage

    /**
     * Non-null only while awaiting TTS with a review whose spokenText is set. If spokenText is
     * null, the segment stays in AwaitingTTS but offers nothing to synthesize.
     */
    val pendingTTSInput: PendingCorrectionTTSInput?
        get() {
            val processing = phase as? CorrectionSegmentPhase.Processing ?: return null
            val tts = processing.state as? CorrectionSegmentProcessing.AwaitingTTS ?: return null
            val spokenText = tts.review.spokenText ?: return null
            return PendingCorrectionTTSInput(
                id = id,
                review = tts.review,
                spokenText = spokenText
            )
        }

    fun applyCorrectionSuccess(review: CorrectionReviewPayload, latencyMS: Int? = null) {
        // Compares against a new Processing(AwaitingCorrection). Every other phase returns here,
        // so a late or repeated correction result after interruption or failure is ignored.
        if (phase != CorrectionSegmentPhase.Processing(CorrectionSegmentProcessing.AwaitingCorrection)) {
            return
        }
        debugInfo.correctionLatencyMS = latencyMS
        // Keeps the review inside the awaiting-TTS state, so the TTS result can carry it into
        // Completed or TTSFailed.
        phase = CorrectionSegmentPhase.Processing(CorrectionSegmentProcessing.AwaitingTTS(review))
    }

    fun applyCorrectionBlocked(latencyMS: Int? = null) {
        if (phase != CorrectionSegmentPhase.Processing(CorrectionSegmentProcessing.AwaitingCorrection)) {
            return
        }
        // Blocked stores no review and clears any earlier failure details, because a block is not
        // recorded as a failure.
        debugInfo.correctionLatencyMS = latencyMS
        debugInfo.failureStage = null
        debugInfo.failureMessage = null
        phase = CorrectionSegmentPhase.Blocked
    }

    fun applyCorrectionFailure(message: String?, latencyMS: Int? = null) {
        if (phase != CorrectionSegmentPhase.Processing(CorrectionSegmentProcessing.AwaitingCorrection)) {
            return
        }
        debugInfo.correctionLatencyMS = latencyMS
        // Marks the failure stage as Correction and keeps the message both in debugInfo and in the
        // phase.
        debugInfo.failureStage = CorrectionFailureStage.Correction
        debugInfo.failureMessage = message
        phase = CorrectionSegmentPhase.CorrectionFailed(message)
    }

    fun applyTTSSuccess(
        audioPath: String,
        audioFileSizeBytes: Long?,
        audioDurationSeconds: Double?,
        latencyMS: Int? = null
    ) {
        // TTS results are taken only while processing in AwaitingTTS; any other phase returns
        // before debugInfo is touched.
        val processing = phase as? CorrectionSegmentPhase.Processing ?: return
        val tts = processing.state as? CorrectionSegmentProcessing.AwaitingTTS ?: return
        debugInfo.ttsLatencyMS = latencyMS
        debugInfo.ttsAudioFileSizeBytes = audioFileSizeBytes
        debugInfo.ttsAudioDurationSeconds = audioDurationSeconds
        // Clears the failure fields so a finished segment shows no leftover error in debugInfo.
        debugInfo.failureStage = null
        debugInfo.failureMessage = null
        phase = CorrectionSegmentPhase.Completed(
            review = tts.review,
            audio = CorrectionAudioAsset(
                path = audioPath,
                fileSizeBytes = audioFileSizeBytes,
                durationSeconds = audioDurationSeconds
            )
        )
    }

    fun applyTTSFailure(message: String?, latencyMS: Int? = null) {
        val processing = phase as? CorrectionSegmentPhase.Processing ?: return
        val tts = processing.state as? CorrectionSegmentProcessing.AwaitingTTS ?: return
        debugInfo.ttsLatencyMS = latencyMS
        debugInfo.failureStage = CorrectionFailureStage.TTS
        debugInfo.failureMessage = message
        // Keeps the review, so the corrected text can still be shown after synthesis fails.
        phase = CorrectionSegmentPhase.TTSFailed(tts.review, message)
    }

    fun interruptProcessing() {
        val processing = phase as? CorrectionSegmentPhase.Processing ?: return
        // Stores the sub-state that was active, which lets the request-state getters tell whether
        // correction or TTS was cut off.
        phase = CorrectionSegmentPhase.Interrupted(processing.state)
    }

    fun sanitizeMissingAudio() {
        // Turns a Completed segment into TTSFailed with no message and the same review, leaving
        // debugInfo as it is. No other phase is changed.
        val completed = phase as? CorrectionSegmentPhase.Completed ?: return
        phase = CorrectionSegmentPhase.TTSFailed(
            review = completed.review,
            message = null
        )
    }
}
