/*
 * Starts scenario practice generation from two entry points: one converts an expression-side
 * request into an LLM request, and the other is an extension on the generator that passes an LLM
 * request straight through.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.features.expression.foundation.selection.ExpressionScenarioPracticeRequest
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeGenerationService
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeGenerationServicing
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMRequest

/** 把 ScenarioPracticeGenerationServicing.startGeneration 接成情景练习请求处理要的 suspend 调用。 */
internal suspend fun startScenarioPracticeGeneration(
    generator: ScenarioPracticeGenerationServicing,
    request: ExpressionScenarioPracticeRequest,
) {
    // 把表达端请求转成 LLM 生成请求
    generator.startGeneration(ScenarioPracticeGenerationService.makeLLMRequest(request))
}

/**
 * For callers that already hold an LLM request, so no conversion step runs before generation
 * starts.
 */
suspend fun ScenarioPracticeGenerationServicing.startScenarioPracticeGeneration(
    request: ScenarioPracticeLLMRequest,
) {
    startGeneration(request)
}
