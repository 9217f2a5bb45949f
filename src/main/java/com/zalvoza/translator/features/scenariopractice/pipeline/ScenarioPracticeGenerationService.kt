/*
 * Runs one scenario-practice generation request from start to finish. It announces and records the
 * request, opens a status entry in the shared state, calls the LLM service, inserts the generated
 * content, and then marks the status as succeeded or failed. A fresh random UUID serves as the
 * status id and links the shared-state status, every log event and the delayed removal. On
 * success, a coroutine in the injected scope clears the status after a delay; on failure, the
 * status stays marked as failed. A companion helper converts an expression-feature request into
 * the LLM request type.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

import com.zalvoza.translator.features.expression.foundation.selection.ExpressionScenarioPracticeRequest
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionScenarioPracticeSource
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeSharedState
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMRequest
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMServicing
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppProductAnalyticsTracking
import com.zalvoza.translator.shared.observability.NoopAppProductAnalyticsTracker

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The defaults are no-op analytics, a null device serial, a supervisor scope on
 * Dispatchers.Default (so one failed removal job does not cancel the others), and a 3000 ms wait
 * done with delay(). Injecting the sleep function replaces the real wait.
 */
class ScenarioPracticeGenerationService(
    private val service: ScenarioPracticeLLMServicing,
    private val sharedState: ScenarioPracticeSharedState,
    private val toastSink: AppToastSink,
    private val analyticsTracker: AppProductAnalyticsTracking = NoopAppProductAnalyticsTracker,
    private val deviceSerialNumberProvider: () -> String? = { null },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val successStatusDelayMillis: Long = 3_000L,
    private val successStatusSleep: suspend (Long) -> Unit = { delay(it) },
) : ScenarioPracticeGenerationServicing {

    override suspend fun startGeneration(request: ScenarioPracticeLLMRequest) {
        // Vocabulary-book requests get no start toast; only translation and correction requests
        // show one.
        if (request.source != ScenarioPracticeLLMRequest.Source.VocabularyBook) {
            toastSink.showSuccess("开始生成")
        }
        val statusId = UUID.randomUUID().toString()
        // A missing serial becomes an empty string, so both analytics calls always receive a
        // non-null value.
        val deviceSerial = deviceSerialNumberProvider().orEmpty()
        analyticsTracker.trackScenarioGenerationRequested(
            deviceSerialNumber = deviceSerial,
            sourceMode = request.source.getAnalyticsValue(),
        )
        logScenarioPractice(
            name = "生成开始",
            message = "情景练习生成开始",
            fields = listOf(
                AppLogField.generationStatusID(statusId),
                AppLogField.string("来源模式", request.source.getLogLabel()),
                AppLogField.contentLength("选中单词", request.selectedWord),
                AppLogField.contentLength("源文本", request.sourceText),
                AppLogField.contentLength("参考文本", request.referenceText),
            ),
        )
        // The status has to exist before generation starts, because both the success and failure
        // branches update it by statusId.
        sharedState.beginGenerationStatus(statusId, request.selectedWord)

        // Any Throwable from generate or from insertGeneratedScenario reaches onFailure, so a
        // failed insertion is reported the same way as a failed LLM call.
        runCatching {
            val content = service.generate(request)
            val scenarioId = sharedState.insertGeneratedScenario(content)
            logScenarioPractice(
                name = "生成插入成功",
                message = "情景练习生成内容已写入共享状态",
                fields = listOf(
                    AppLogField.generationStatusID(statusId),
                    AppLogField.scenarioID(scenarioId),
                    AppLogField.count("练习数量", content.exercises.size),
                    AppLogField.int("预计分钟", content.estimatedMinutes),
                    AppLogField.int("词数", content.wordCount),
                ),
            )
            scenarioId
        }.onSuccess { scenarioId ->
            sharedState.markGenerationStatusSucceeded(statusId)
            logScenarioPractice(
                name = "生成成功",
                message = "情景练习生成成功",
                fields = listOf(
                    AppLogField.generationStatusID(statusId),
                    AppLogField.scenarioID(scenarioId),
                ),
            )
            // Keep the success status visible for a while, then drop it.
            scope.launch {
                // With the default 3_000L, the succeeded status is removed about three seconds
                // later; startGeneration has already returned and does not wait for this.
                successStatusSleep(successStatusDelayMillis)
                sharedState.removeGenerationStatus(statusId)
            }
        }.onFailure { error ->
            sharedState.markGenerationStatusFailed(statusId)
            // The failure event reuses the serial and source value captured at the start, so the
            // requested and failed events carry matching values.
            analyticsTracker.trackScenarioGenerationFailed(
                deviceSerialNumber = deviceSerial,
                sourceMode = request.source.getAnalyticsValue(),
            )
            logScenarioPractice(
                level = AppLogLevel.Error,
                name = "生成失败",
                message = "情景练习生成失败",
                fields = listOf(AppLogField.generationStatusID(statusId)) + AppLogField.errorSummary(error),
            )
        }
    }

    companion object {
        /**
         * An expression request maps only to Translation or Correction, so VocabularyBook is never
         * produced here.
         */
        fun makeLLMRequest(request: ExpressionScenarioPracticeRequest): ScenarioPracticeLLMRequest {
            return ScenarioPracticeLLMRequest(
                selectedWord = request.selectedWord,
                sourceText = request.sourceText,
                referenceText = request.referenceText,
                source = when (request.source) {
                    ExpressionScenarioPracticeSource.Translation -> ScenarioPracticeLLMRequest.Source.Translation
                    ExpressionScenarioPracticeSource.Correction -> ScenarioPracticeLLMRequest.Source.Correction
                },
            )
        }
    }
}
