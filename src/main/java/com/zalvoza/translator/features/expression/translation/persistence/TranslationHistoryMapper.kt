/*
 * Turns a translation segment into a Room history row and back again. makeRecord flattens the
 * segment through the toPayload overloads into a TranslationSegmentPayload tree and stores it as
 * JSON text next to a few plain columns. makeSegment decodes that text and rebuilds the segment
 * through toSegment, toPhase, toProcessing, toAudioAsset and toDebugInfo. A decode failure or a
 * rejected payload gives null instead of an exception. Phase and processing variants are tagged by
 * string kinds, so each encode switch and its decode switch must keep the same strings.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import com.zalvoza.translator.features.expression.translation.language.TranslationHistoricalLanguageResolver
import com.zalvoza.translator.features.expression.translation.session.TranslationAudioAsset
import com.zalvoza.translator.features.expression.translation.session.TranslationLanguageDisplayStyle
import com.zalvoza.translator.features.expression.translation.session.TranslationPlaybackState
import com.zalvoza.translator.features.expression.translation.session.TranslationSegment
import com.zalvoza.translator.features.expression.translation.session.TranslationSegmentDebugInfo
import com.zalvoza.translator.features.expression.translation.session.TranslationSegmentFailureStage
import com.zalvoza.translator.features.expression.translation.session.TranslationSegmentPhase
import com.zalvoza.translator.features.expression.translation.session.TranslationSegmentProcessing
import java.time.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

object TranslationHistoryMapper {
    /**
     * One shared instance serves both the whole payload and the nested debug element. Because
     * ignoreUnknownKeys is set, JSON with extra fields still decodes instead of throwing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * The id and orderIndex are stored twice, once as columns and once inside payloadJson. The
     * segment's audioPath is the only path this mapper writes; it goes to the targetTTSAudioPath
     * column, and the other path columns keep their null defaults.
     */
    fun makeRecord(from: TranslationSegment): TranslationHistoryRecord =
        TranslationHistoryRecord(
            id = from.id,
            orderIndex = from.orderIndex,
            payloadJson = json.encodeToString(toPayload(from)),
            referencedAudioPath = from.audioPath,
        )

    /**
     * Every exception is caught here and turned into null. That covers malformed JSON, a
     * requireNotNull miss, an unknown kind, and a valueOf on an unknown enum name. So callers
     * cannot tell a damaged row from one that toSegment rejected.
     */
    fun makeSegment(from: TranslationHistoryRecord): TranslationSegment? =
        try {
            // Only payloadJson is read: the id and orderIndex in the rebuilt segment come from the
            // JSON copy, not from the record's columns.
            toSegment(json.decodeFromString<TranslationSegmentPayload>(from.payloadJson))
        } catch (_: Exception) {
            null
        }

    /**
     * Enums are stored by name, so renaming a constant changes what old rows hold. Debug info is
     * kept as a JsonElement instead of a typed field, so toDebugInfo can decode it on its own and
     * survive its failure.
     */
    private fun toPayload(from: TranslationSegment): TranslationSegmentPayload =
        TranslationSegmentPayload(
            id = from.id,
            orderIndex = from.orderIndex,
            sourceText = from.sourceText,
            sourceLanguage = from.sourceLanguage,
            targetLanguage = from.targetLanguage,
            displaySourceLanguage = from.displaySourceLanguage,
            displayTargetLanguage = from.displayTargetLanguage,
            languageDisplayStyle = from.languageDisplayStyle.name,
            phase = toPayload(from.phase),
            playbackState = from.playbackState.name,
            debugInfo = json.encodeToJsonElement(toPayload(from.debugInfo)),
            createdAtEpochMillis = from.createdAt.toEpochMilli(),
        )

    /**
     * A segment is kept only if both display languages are non-blank after trimming and the
     * resolver finds each one. For example, a display source of "  " trims to empty and the whole
     * segment comes back null.
     */
    private fun toSegment(from: TranslationSegmentPayload): TranslationSegment? {
        val displaySourceLanguage = from.displaySourceLanguage.trim()
        val displayTargetLanguage = from.displayTargetLanguage.trim()

        if (
            displaySourceLanguage.isEmpty() ||
            displayTargetLanguage.isEmpty() ||
            TranslationHistoricalLanguageResolver.resolve(displaySourceLanguage) == null ||
            TranslationHistoricalLanguageResolver.resolve(displayTargetLanguage) == null
        ) {
            return null
        }

        // The trimmed display languages are what the rebuilt segment holds.
        return TranslationSegment(
            id = from.id,
            orderIndex = from.orderIndex,
            sourceText = from.sourceText,
            sourceLanguage = from.sourceLanguage,
            targetLanguage = from.targetLanguage,
            displaySourceLanguage = displaySourceLanguage,
            displayTargetLanguage = displayTargetLanguage,
            languageDisplayStyle = TranslationLanguageDisplayStyle.valueOf(from.languageDisplayStyle),
            phase = toPhase(from.phase),
            playbackState = TranslationPlaybackState.Idle,
            debugInfo = toDebugInfo(from.debugInfo),
            createdAt = Instant.ofEpochMilli(from.createdAtEpochMillis),
        )
    }

    /**
     * This when has no else branch, so adding a phase variant will not compile until it gets a
     * kind here. That kind must also be added to toPhase, or rows with it will fail to load.
     * Interrupted reuses the processing field that Processing uses, and the kind tells the two
     * apart.
     */
    private fun toPayload(from: TranslationSegmentPhase): TranslationPhasePayload =
        when (from) {
            TranslationSegmentPhase.Blocked ->
                TranslationPhasePayload(kind = "blocked")
            TranslationSegmentPhase.UnsupportedLanguage ->
                TranslationPhasePayload(kind = "unsupportedLanguage")
            is TranslationSegmentPhase.Processing ->
                TranslationPhasePayload(
                    kind = "processing",
                    processing = toPayload(from.state),
                )
            is TranslationSegmentPhase.MTFailed ->
                TranslationPhasePayload(kind = "mtFailed", message = from.message)
            is TranslationSegmentPhase.ModerationFailed ->
                TranslationPhasePayload(kind = "moderationFailed", message = from.message)
            is TranslationSegmentPhase.TTSFailed ->
                TranslationPhasePayload(
                    kind = "ttsFailed",
                    translatedText = from.translatedText,
                    message = from.message,
                )
            is TranslationSegmentPhase.Completed ->
                TranslationPhasePayload(
                    kind = "completed",
                    translatedText = from.translatedText,
                    audio = toPayload(from.audio),
                )
            is TranslationSegmentPhase.Interrupted ->
                TranslationPhasePayload(
                    kind = "interrupted",
                    processing = toPayload(from.from),
                )
        }

    /**
     * Fields that a kind needs are checked with requireNotNull, which throws
     * IllegalArgumentException when they are missing. For example,
     * {"kind":"completed","translatedText":"hi"} with no audio throws, and makeSegment returns
     * null. The message is passed through unchecked.
     */
    private fun toPhase(from: TranslationPhasePayload): TranslationSegmentPhase =
        when (from.kind) {
            "blocked" -> TranslationSegmentPhase.Blocked
            "unsupportedLanguage" -> TranslationSegmentPhase.UnsupportedLanguage
            "processing" -> TranslationSegmentPhase.Processing(
                toProcessing(requireNotNull(from.processing)),
            )
            "mtFailed" -> TranslationSegmentPhase.MTFailed(from.message)
            "moderationFailed" -> TranslationSegmentPhase.ModerationFailed(from.message)
            "ttsFailed" -> TranslationSegmentPhase.TTSFailed(
                translatedText = requireNotNull(from.translatedText),
                message = from.message,
            )
            "completed" -> TranslationSegmentPhase.Completed(
                translatedText = requireNotNull(from.translatedText),
                audio = toAudioAsset(requireNotNull(from.audio)),
            )
            "interrupted" -> TranslationSegmentPhase.Interrupted(
                from = toProcessing(requireNotNull(from.processing)),
            )
            else -> throw IllegalArgumentException("Unsupported translation phase kind: ${from.kind}")
        }

    /**
     * AwaitingMT carries no data, while AwaitingTTS keeps its translatedText so it can be
     * restored.
     */
    private fun toPayload(from: TranslationSegmentProcessing): TranslationProcessingPayload =
        when (from) {
            TranslationSegmentProcessing.AwaitingMT ->
                TranslationProcessingPayload(kind = "awaitingMT")
            is TranslationSegmentProcessing.AwaitingTTS ->
                TranslationProcessingPayload(
                    kind = "awaitingTTS",
                    translatedText = from.translatedText,
                )
        }

    /**
     * An unknown kind or an awaitingTTS payload without text throws, and that propagates out
     * through toPhase.
     */
    private fun toProcessing(from: TranslationProcessingPayload): TranslationSegmentProcessing =
        when (from.kind) {
            "awaitingMT" -> TranslationSegmentProcessing.AwaitingMT
            "awaitingTTS" -> TranslationSegmentProcessing.AwaitingTTS(
                translatedText = requireNotNull(from.translatedText),
            )
            else -> throw IllegalArgumentException("Unsupported translation processing kind: ${from.kind}")
        }

    /**
     * This is a field-for-field mirror of toAudioAsset, so a new audio field must be added in both
     * places.
     */
    private fun toPayload(from: TranslationAudioAsset): TranslationAudioPayload =
        TranslationAudioPayload(
            path = from.path,
            fileSizeBytes = from.fileSizeBytes,
            durationSeconds = from.durationSeconds,
        )

    private fun toAudioAsset(from: TranslationAudioPayload): TranslationAudioAsset =
        TranslationAudioAsset(
            path = from.path,
            fileSizeBytes = from.fileSizeBytes,
            durationSeconds = from.durationSeconds,
        )

    /**
     * failureStage is saved as the enum name, or null when there is no failure stage.
     */
    private fun toPayload(from: TranslationSegmentDebugInfo): TranslationDebugPayload =
        TranslationDebugPayload(
            mtLatencyMS = from.mtLatencyMS,
            moderationLatencyMS = from.moderationLatencyMS,
            ttsLatencyMS = from.ttsLatencyMS,
            ttsAudioDurationSeconds = from.ttsAudioDurationSeconds,
            ttsAudioFileSizeBytes = from.ttsAudioFileSizeBytes,
            failureStage = from.failureStage?.name,
            failureMessage = from.failureMessage,
        )

    /**
     * An unknown failureStage name makes valueOf throw. The JsonElement overload below catches it,
     * so it costs only the debug info, not the segment.
     */
    private fun toDebugInfo(from: TranslationDebugPayload): TranslationSegmentDebugInfo =
        TranslationSegmentDebugInfo(
            mtLatencyMS = from.mtLatencyMS,
            moderationLatencyMS = from.moderationLatencyMS,
            ttsLatencyMS = from.ttsLatencyMS,
            ttsAudioDurationSeconds = from.ttsAudioDurationSeconds,
            ttsAudioFileSizeBytes = from.ttsAudioFileSizeBytes,
            failureStage = from.failureStage?.let(TranslationSegmentFailureStage::valueOf),
            failureMessage = from.failureMessage,
        )

    /**
     * A null element, a payload that won't decode, or a bad enum name all give a default
     * TranslationSegmentDebugInfo(). Damaged debug data therefore never makes makeSegment drop a
     * segment.
     */
    private fun toDebugInfo(from: JsonElement?): TranslationSegmentDebugInfo =
        try {
            from?.let { json.decodeFromJsonElement<TranslationDebugPayload>(it) }
                ?.let(::toDebugInfo)
                ?: TranslationSegmentDebugInfo()
        } catch (_: Exception) {
            TranslationSegmentDebugInfo()
        }
}
