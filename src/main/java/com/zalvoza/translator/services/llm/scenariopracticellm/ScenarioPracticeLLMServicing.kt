/*
 * Suspending contract that turns a scenario practice request into generated scenario content,
 * reporting failures as ScenarioPracticeLLMServiceError.
 */
package com.zalvoza.translator.services.llm.scenariopracticellm

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeGeneratedScenarioContent

interface ScenarioPracticeLLMServicing {
    @Throws(ScenarioPracticeLLMServiceError::class)
    suspend fun generate(request: ScenarioPracticeLLMRequest): ScenarioPracticeGeneratedScenarioContent
}
