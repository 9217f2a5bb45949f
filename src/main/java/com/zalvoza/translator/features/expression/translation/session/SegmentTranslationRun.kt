/*
 * Handles one final ASR transcript segment by starting two coroutines in the caller's scope: one
 * runs language detection and then machine translation, the other runs content moderation.
 * Moderation is awaited first. A Blocked decision for this segment id cancels the translation work
 * and reports the block. Otherwise the translation result is awaited and passed to the matching
 * coordinator apply method, along with the moderation latency. That result is one of three
 * outcomes: success, failure tagged with its stage, or unsupported language. Each coordinator call
 * gets the durations of the stages that actually ran.
 */
package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageConfiguration
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageResolver
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageRouteResolution
import com.zalvoza.translator.services.asr.ASRTranscriptFinal
import com.zalvoza.translator.services.llm.contentmoderation.ContentModerationDecision
import com.zalvoza.translator.services.llm.contentmoderation.ContentModerationRequest
import com.zalvoza.translator.services.mt.AliMTLanguageDetectionRequest
import com.zalvoza.translator.services.mt.AliMTLanguageDetectionServiceError
import com.zalvoza.translator.services.mt.MTRequest
import com.zalvoza.translator.services.mt.MTServiceError

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private class SegmentTranslationRun(
    private val coordinator: TranslationSessionCoordinator,
    private val id: String,
    private val configuration: TranslationLanguageConfiguration,
    private val transcript: ASRTranscriptFinal,
) {
    /**
     * Both async blocks are started before either is awaited, so moderation runs at the same time
     * as detection and MT. The function returns after exactly one coordinator apply call, or after
     * the block report.
     */
    suspend fun execute(scope: CoroutineScope) {
        val translationDeferred = scope.async {
            // The detection duration is measured from here whether the call succeeds or throws, so
            // failure outcomes still carry real timing.
            val languageDetectionStartedAt = System.nanoTime()
            // Cancellation is rethrown; any other error becomes a failure outcome.
            val detection = try {
                coordinator.languageDetectionService.detectLanguage(
                    AliMTLanguageDetectionRequest(id = id, sourceText = transcript.text)
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Throwable) {
                // MT never started on this path, so its duration is null.
                return@async TranslationWorkOutcome.Failure(
                    error,
                    TranslationSegmentFailureStage.LanguageDetection,
                    coordinator.elapsedMilliseconds(languageDetectionStartedAt).toLong(),
                    null,
                )
            }
            val languageDetectionDuration = coordinator.elapsedMilliseconds(languageDetectionStartedAt).toLong()
            // A reply whose id differs from this segment's id is not used. It becomes an
            // InvalidResponse failure, which stops one segment's result from being applied to
            // another.
            if (detection.id != id) {
                return@async TranslationWorkOutcome.Failure(
                    AliMTLanguageDetectionServiceError.InvalidResponse,
                    TranslationSegmentFailureStage.LanguageDetection,
                    languageDetectionDuration,
                    null,
                )
            }
            // A detected language that cannot be normalized ends as Unsupported, carrying only the
            // detection time.
            val normalizedLanguage = TranslationLanguageResolver.normalizeLiveDetection(detection.detectedLanguage)
                ?: return@async TranslationWorkOutcome.Unsupported(languageDetectionDuration)
            val routeResolution = TranslationLanguageResolver.route(configuration, normalizedLanguage)
            // Any route resolution other than Matched is also treated as Unsupported, not as a
            // failure.
            val route = (routeResolution as? TranslationLanguageRouteResolution.Matched)?.route
                ?: return@async TranslationWorkOutcome.Unsupported(languageDetectionDuration)
            // The MT-specific target code wins; the ASR code is used only when the target has no
            // MT code.
            val targetCode = route.target.mtTargetCode ?: route.target.asrCode
            val mtStartedAt = System.nanoTime()
            val translation = try {
                coordinator.mtService.translate(
                    MTRequest(
                        id = id,
                        sourceText = transcript.text,
                        sourceLanguage = route.mtSourceLanguage,
                        targetLanguage = targetCode,
                    )
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Throwable) {
                // An MT failure reports both durations. The completed detection time and the
                // partial MT time are both known here.
                return@async TranslationWorkOutcome.Failure(
                    error,
                    TranslationSegmentFailureStage.MT,
                    languageDetectionDuration,
                    coordinator.elapsedMilliseconds(mtStartedAt).toLong(),
                )
            }
            val mtDuration = coordinator.elapsedMilliseconds(mtStartedAt).toLong()
            // This is the same id check as for detection, applied to the MT response.
            if (translation.id != id) {
                return@async TranslationWorkOutcome.Failure(
                    MTServiceError.InvalidResponse,
                    TranslationSegmentFailureStage.MT,
                    languageDetectionDuration,
                    mtDuration,
                )
            }
            TranslationWorkOutcome.Success(
                route,
                translation,
                languageDetectionDuration,
                mtDuration,
            )
        }
        val moderationDeferred = scope.async {
            val startedAt = System.nanoTime()
            // runCatching keeps a moderation error from failing this coroutine. The latency is
            // recorded whether the call succeeded or threw.
            TranslationSessionCoordinator.TimedResult(
                result = runCatching {
                    coordinator.moderationService.moderate(
                        ContentModerationRequest(
                            id = id,
                            transcriptText = transcript.text,
                        )
                    )
                },
                latencyMS = coordinator.elapsedMilliseconds(startedAt),
            )
        }
        // Awaiting moderation first guarantees that no translation result is applied before the
        // block check has run.
        val moderation = moderationDeferred.await()
        val moderationResult = moderation.result.getOrNull()
        // Only a successful result with this segment's id and a Blocked decision stops the
        // segment. A moderation error, a missing result or a mismatched id falls through to the
        // translation outcome.
        if (moderationResult?.id == id && moderationResult.decision == ContentModerationDecision.Blocked) {
            // Cancelling drops the in-flight detection or MT work. The return skips the
            // translation branch, so a blocked segment gets only the block report.
            translationDeferred.cancel()
            coordinator.applyModerationBlocked(id, moderation.latencyMS)
            return
        }
        // This when covers the three TranslationWorkOutcome cases. Each branch forwards the
        // moderation latency as a Long alongside the stage durations.
        when (val translationOutcome = translationDeferred.await()) {
            is TranslationWorkOutcome.Success -> {
                // The configuration is passed on with the route and translation so the coordinator
                // can finish the segment. The TTS step described below follows from here.
                coordinator.applyTranslationSuccess(
                    translation = translationOutcome.translation,
                    route = translationOutcome.route,
                    configuration = configuration,
                    languageDetectionDurationMillis = translationOutcome.languageDetectionDurationMillis,
                    mtDurationMillis = translationOutcome.mtDurationMillis,
                    moderationDurationMillis = moderation.latencyMS.toLong(),
                )
            }

            is TranslationWorkOutcome.Failure -> {
                // The segment id is passed explicitly because a failure has no translation
                // response to take it from.
                coordinator.applyTranslationFailure(
                    error = translationOutcome.error,
                    stage = translationOutcome.stage,
                    id = id,
                    languageDetectionDurationMillis = translationOutcome.languageDetectionDurationMillis,
                    mtDurationMillis = translationOutcome.mtDurationMillis,
                    moderationDurationMillis = moderation.latencyMS.toLong(),
                )
            }

            is TranslationWorkOutcome.Unsupported -> {
                // No MT duration exists for this branch, since translation was never attempted.
                coordinator.applyUnsupportedLanguage(
                    id = id,
                    languageDetectionDurationMillis = translationOutcome.languageDetectionDurationMillis,
                    moderationDurationMillis = moderation.latencyMS.toLong(),
                )
            }
        }
    }
}

/**
 * Runs one segment's translation steps in the caller's scope: language detection and MT alongside
 * moderation, then the outcome is applied to the coordinator (TTS follows a success).
 */
internal suspend fun CoroutineScope.translateSegmentPipeline(
    segmentID: String,
    session: TranslationSessionCoordinator,
    configuration: TranslationLanguageConfiguration,
    transcript: ASRTranscriptFinal,
) {
    // A new run object is built per call, so no state is shared between segments except through
    // the coordinator.
    SegmentTranslationRun(session, segmentID, configuration, transcript).execute(this)
}
