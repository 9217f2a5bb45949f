/*
 * Declares the single suspending entry point that starts scenario-practice generation from an LLM
 * request.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMRequest

interface ScenarioPracticeGenerationServicing {
    suspend fun startGeneration(request: ScenarioPracticeLLMRequest)
}
