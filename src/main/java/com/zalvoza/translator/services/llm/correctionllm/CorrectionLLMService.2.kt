package com.zalvoza.translator.services.llm.correctionllm

import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionRequest
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * latencyMillis defaults to null, and listOfNotNull then drops the duration field, so logs written
 * before a reply carry only ID, model and transcript fields.
 */
private fun CorrectionRequest.logFields(
    normalizedTranscript: String,
    model: String,
    latencyMillis: Long? = null
): List<AppLogField> =
    listOfNotNull(
        AppLogField.string("纠错ID", id),
        AppLogField.string("模型", model),
        AppLogField.contentLength("转写文本", normalizedTranscript),
        latencyMillis?.let { AppLogField.durationMillis("耗时毫秒", it) }
    )

/**
 * Every case records isRetryable. InvalidResponse has no detail, so it logs only the error type
 * and that flag.
 */
private fun CorrectionLLMServiceError.logFields(): List<AppLogField> =
    when (this) {
        CorrectionLLMServiceError.InvalidResponse ->
            listOf(
                AppLogField.string("错误类型", "响应无法识别"),
                AppLogField.bool("可重试", isRetryable)
            )
        is CorrectionLLMServiceError.RequestFailed ->
            listOf(
                AppLogField.string("错误类型", "请求失败"),
                AppLogField.contentLength("错误消息", detail),
                AppLogField.bool("可重试", isRetryable)
            )
        is CorrectionLLMServiceError.Transport ->
            listOf(
                AppLogField.string("错误类型", "传输失败"),
                AppLogField.contentLength("错误消息", detail),
                AppLogField.bool("可重试", isRetryable)
            )
    }

/**
 * Integer division truncates, so 1_999_999 ns counts as 1 ms. nanoTime is monotonic, so wall-clock
 * changes don't skew the result.
 */
private fun elapsedMillisecondsSince(startNanoseconds: Long): Long =
    (System.nanoTime() - startNanoseconds) / 1_000_000L

/**
 * Every event goes to the Llm domain. The level is Info unless a caller passes another.
 */
private fun logCorrectionLLM(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList()
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Llm,
            level = level,
            name = name,
            message = message,
            fields = fields
        )
    )
}
