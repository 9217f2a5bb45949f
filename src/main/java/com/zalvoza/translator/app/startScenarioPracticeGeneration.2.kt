package com.zalvoza.translator.app

import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeGenerationServicing
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMRequest

/**
 * Any exception from startGeneration reaches the caller unchanged.
 */
suspend fun ScenarioPracticeGenerationServicing.startScenarioPracticeGeneration(
    request: ScenarioPracticeLLMRequest,
) {
    startGeneration(request)
}
