/*
 * Maps each request source to a log label and an analytics value, and wraps the shared logger so
 * that every event from this feature is tagged with the scenario-practice domain.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMRequest
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * The when is exhaustive with no else branch, so adding a new Source constant stops compilation
 * until it gets a label here.
 */
internal fun ScenarioPracticeLLMRequest.Source.getLogLabel(): String {
    return when (this) {
        ScenarioPracticeLLMRequest.Source.Translation -> "翻译"
        ScenarioPracticeLLMRequest.Source.Correction -> "纠错"
        ScenarioPracticeLLMRequest.Source.VocabularyBook -> "生词本"
    }
}

/**
 * These values go to both the requested and failed analytics events.
 */
internal fun ScenarioPracticeLLMRequest.Source.getAnalyticsValue(): String {
    return when (this) {
        ScenarioPracticeLLMRequest.Source.Translation -> "translation"
        ScenarioPracticeLLMRequest.Source.Correction -> "correction"
        ScenarioPracticeLLMRequest.Source.VocabularyBook -> "vocabulary_book"
    }
}

/**
 * Defaults to Info level, no fields and no throttling, so callers pass only a name and message for
 * routine events.
 */
internal fun logScenarioPractice(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList(),
    throttle: AppLogThrottle = AppLogThrottle.None,
) {
    AppLogger.shared.log(AppLogEvent(AppLogDomain.ScenarioPractice, level, name, message, fields, throttle))
}
