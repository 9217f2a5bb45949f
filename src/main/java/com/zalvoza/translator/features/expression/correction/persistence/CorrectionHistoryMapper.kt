/*
 * Converts correction segments to and from Room rows whose main column holds a JSON snapshot.
 * makeRecord flattens a segment through the private toPayload overloads into serializable payload
 * classes and encodes them with one shared Json instance. makeSegment runs the inverse chain
 * through toSegment, toPhase and toProcessing. Sealed phase and processing states are written as a
 * kind string plus only the fields that variant uses, and are read back by matching that string. A
 * decoding failure makes the whole segment null, except debug info, which falls back to defaults
 * on its own.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionReviewPayload
import com.zalvoza.translator.features.expression.correction.session.CorrectionAudioAsset
import com.zalvoza.translator.features.expression.correction.session.CorrectionDebugInfo
import com.zalvoza.translator.features.expression.correction.session.CorrectionFailureStage
import com.zalvoza.translator.features.expression.correction.session.CorrectionPlaybackState
import com.zalvoza.translator.features.expression.correction.session.CorrectionSegment
import com.zalvoza.translator.features.expression.correction.session.CorrectionSegmentPhase
import com.zalvoza.translator.features.expression.correction.session.CorrectionSegmentProcessing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.time.Instant

object CorrectionHistoryMapper {
    /**
     * ignoreUnknownKeys lets rows whose JSON carries extra fields still decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * id, orderIndex and the audio path go straight into their own columns while the full state
     * goes into payloadJson, so id and orderIndex are stored twice.
     */
    fun makeRecord(from: CorrectionSegment): CorrectionHistoryRecord {
        return CorrectionHistoryRecord(
            id = from.id,
            orderIndex = from.orderIndex,
            payloadJson = json.encodeToString(CorrectionSegmentPayload.serializer(), toPayload(from)),
            referencedAudioPath = from.audioPath
        )
    }

    /**
     * Any exception in decoding or conversion, such as an unknown kind string or a missing field
     * hitting requireNotNull, yields null instead of propagating. The record's id and orderIndex
     * columns are not read here; both come from the JSON.
     */
    fun makeSegment(from: CorrectionHistoryRecord): CorrectionSegment? = try {
        toSegment(
            json.decodeFromString(
                CorrectionSegmentPayload.serializer(),
                from.payloadJson
            )
        )
    } catch (_: Exception) {
        null
    }

    /**
     * Playback state is saved by enum name, and debug info is saved as a nested JsonElement so it
     * can be decoded separately later. createdAt keeps only milliseconds: an Instant 1.5 ms past a
     * whole second is stored as that second plus 1 ms.
     */
    private fun toPayload(segment: CorrectionSegment): CorrectionSegmentPayload {
        return CorrectionSegmentPayload(
            id = segment.id,
            orderIndex = segment.orderIndex,
            sourceText = segment.sourceText,
            phase = toPayload(segment.phase),
            playbackState = segment.playbackState.name,
            debugInfo = json.encodeToJsonElement(
                CorrectionDebugPayload.serializer(),
                toPayload(segment.debugInfo)
            ),
            createdAtEpochMillis = segment.createdAt.toEpochMilli()
        )
    }

    /**
     * debugInfo goes through the JsonElement overload, so a corrupt debug block gives default
     * debug info instead of failing the segment.
     */
    private fun toSegment(payload: CorrectionSegmentPayload): CorrectionSegment {
        return CorrectionSegment(
            id = payload.id,
            orderIndex = payload.orderIndex,
            sourceText = payload.sourceText,
            phase = toPhase(payload.phase),
            // The stored playback state is ignored; restored segments start idle.
            playbackState = CorrectionPlaybackState.Idle,
            debugInfo = toDebugInfo(payload.debugInfo),
            createdAt = Instant.ofEpochMilli(payload.createdAtEpochMillis)
        )
    }

    /**
     * Each variant sets only the fields it carries, and the rest keep the payload defaults.
     * Processing and Interrupted both fill processing and differ only in kind.
     */
    private fun toPayload(phase: CorrectionSegmentPhase): CorrectionPhasePayload {
        return when (phase) {
            is CorrectionSegmentPhase.Processing -> CorrectionPhasePayload(
                kind = "processing",
                processing = toPayload(phase.state)
            )
            is CorrectionSegmentPhase.CorrectionFailed -> CorrectionPhasePayload(
                kind = "correctionFailed",
                message = phase.message
            )
            is CorrectionSegmentPhase.TTSFailed -> CorrectionPhasePayload(
                kind = "ttsFailed",
                message = phase.message,
                review = phase.review
            )
            is CorrectionSegmentPhase.Completed -> CorrectionPhasePayload(
                kind = "completed",
                review = phase.review,
                audio = toPayload(phase.audio)
            )
            is CorrectionSegmentPhase.Interrupted -> CorrectionPhasePayload(
                kind = "interrupted",
                processing = toPayload(phase.from)
            )
            is CorrectionSegmentPhase.Blocked -> CorrectionPhasePayload(kind = "blocked")
        }
    }

    /**
     * This must accept every kind string the phase toPayload writes; a kind renamed there sends
     * older rows to the else branch. requireNotNull turns a missing field into
     * IllegalArgumentException, which makeSegment maps to null.
     */
    private fun toPhase(payload: CorrectionPhasePayload): CorrectionSegmentPhase {
        return when (payload.kind) {
            "processing" -> CorrectionSegmentPhase.Processing(toProcessing(requireNotNull(payload.processing)))
            "correctionFailed" -> CorrectionSegmentPhase.CorrectionFailed(payload.message)
            "ttsFailed" -> CorrectionSegmentPhase.TTSFailed(
                message = payload.message,
                review = requireNotNull(payload.review)
            )
            "completed" -> CorrectionSegmentPhase.Completed(
                review = requireNotNull(payload.review),
                audio = toAudioAsset(requireNotNull(payload.audio))
            )
            "interrupted" -> CorrectionSegmentPhase.Interrupted(toProcessing(requireNotNull(payload.processing)))
            "blocked" -> CorrectionSegmentPhase.Blocked
            else -> throw IllegalArgumentException("Unsupported correction phase kind: ${payload.kind}")
        }
    }

    private fun toPayload(processing: CorrectionSegmentProcessing): CorrectionProcessingPayload {
        return when (processing) {
            is CorrectionSegmentProcessing.AwaitingCorrection -> CorrectionProcessingPayload(
                kind = "awaitingCorrection"
            )
            is CorrectionSegmentProcessing.AwaitingTTS -> CorrectionProcessingPayload(
                kind = "awaitingTTS",
                review = processing.review
            )
        }
    }

    /**
     * This follows the same kind-string contract as toPhase: an awaitingTTS row without a review,
     * or an unknown kind, throws.
     */
    private fun toProcessing(payload: CorrectionProcessingPayload): CorrectionSegmentProcessing {
        return when (payload.kind) {
            "awaitingCorrection" -> CorrectionSegmentProcessing.AwaitingCorrection
            "awaitingTTS" -> CorrectionSegmentProcessing.AwaitingTTS(requireNotNull(payload.review))
            else -> throw IllegalArgumentException("Unsupported correction processing kind: ${payload.kind}")
        }
    }

    private fun toPayload(asset: CorrectionAudioAsset): CorrectionAudioPayload {
        return CorrectionAudioPayload(
            path = asset.path,
            fileSizeBytes = asset.fileSizeBytes,
            durationSeconds = asset.durationSeconds
        )
    }

    private fun toAudioAsset(payload: CorrectionAudioPayload): CorrectionAudioAsset {
        return CorrectionAudioAsset(
            path = payload.path,
            fileSizeBytes = payload.fileSizeBytes,
            durationSeconds = payload.durationSeconds
        )
    }

    /**
     * failureStage is stored by enum name, so renaming a CorrectionFailureStage constant stops
     * older rows' stage from decoding.
     */
    private fun toPayload(info: CorrectionDebugInfo): CorrectionDebugPayload {
        return CorrectionDebugPayload(
            correctionLatencyMS = info.correctionLatencyMS,
            ttsLatencyMS = info.ttsLatencyMS,
            ttsAudioDurationSeconds = info.ttsAudioDurationSeconds,
            ttsAudioFileSizeBytes = info.ttsAudioFileSizeBytes,
            failureStage = info.failureStage?.name,
            failureMessage = info.failureMessage
        )
    }

    private fun toDebugInfo(payload: CorrectionDebugPayload): CorrectionDebugInfo {
        return CorrectionDebugInfo(
            correctionLatencyMS = payload.correctionLatencyMS,
            ttsLatencyMS = payload.ttsLatencyMS,
            ttsAudioDurationSeconds = payload.ttsAudioDurationSeconds,
            ttsAudioFileSizeBytes = payload.ttsAudioFileSizeBytes,
            failureStage = payload.failureStage?.let(CorrectionFailureStage::valueOf),
            failureMessage = payload.failureMessage
        )
    }

    /**
     * A null element or any decode error, including valueOf rejecting an unknown stage name, gives
     * a default CorrectionDebugInfo() so the rest of the segment still restores.
     */
    private fun toDebugInfo(element: JsonElement?): CorrectionDebugInfo {
        return try {
            element?.let {
                toDebugInfo(
                    json.decodeFromJsonElement(CorrectionDebugPayload.serializer(), it)
                )
            } ?: CorrectionDebugInfo()
        } catch (_: Exception) {
            CorrectionDebugInfo()
        }
    }
}
