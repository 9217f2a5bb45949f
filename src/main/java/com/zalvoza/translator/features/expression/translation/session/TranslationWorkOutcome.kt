/*
 * Sealed result of one translation work item: exactly one of success, failure or unsupported, each
 * carrying language detection timing and, where present, machine translation timing.
 */
package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.features.expression.translation.language.TranslationResolvedRoute
import com.zalvoza.translator.services.mt.MTTranslation

internal sealed interface TranslationWorkOutcome {
    data class Success(
        val route: TranslationResolvedRoute,
        val translation: MTTranslation,
        val languageDetectionDurationMillis: Long,
        val mtDurationMillis: Long,
    ) : TranslationWorkOutcome

    /**
     * Timings are nullable here because a failure may carry no measurement for a stage.
     */
    data class Failure(
        val error: Throwable,
        val stage: TranslationSegmentFailureStage,
        val languageDetectionDurationMillis: Long?,
        val mtDurationMillis: Long?,
    ) : TranslationWorkOutcome

    data class Unsupported(
        val languageDetectionDurationMillis: Long,
    ) : TranslationWorkOutcome
}
