/*
 * Builds one Info-level log event that summarizes how a single item was processed. A Summary
 * carries the item's IDs, mode, outcome, per-stage timings and text lengths, and event turns it
 * into an ordered list of fields. The four identity and result fields always come first. Optional
 * durations, strings and the output length are added only when present. Every numeric value is
 * clamped to zero or above.
 */
package com.zalvoza.translator.shared.observability

object ProcessingDurationEvent {
    /**
     * RemoteLogPolicy exports an Info event only if its name is in the policy's set, so that set
     * must include this name for these summaries to be exported.
     */
    const val TERMINAL_EVENT_NAME = "内容处理时长"

    data class Summary(
        val itemID: String,
        val asrItemID: String,
        val mode: Mode,
        val outcome: Outcome,
        val asrSpeechDurationMillis: Long? = null,
        val languageDetectionDurationMillis: Long? = null,
        val moderationDurationMillis: Long? = null,
        val mtDurationMillis: Long? = null,
        val correctionDurationMillis: Long? = null,
        val ttsDurationMillis: Long? = null,
        val ttsAudioDurationMillis: Long? = null,
        val downstreamDurationMillis: Long,
        val failureStage: String? = null,
        val sourceLanguage: String? = null,
        val targetLanguage: String? = null,
        val sourceTextLength: Int,
        val outputTextLength: Int? = null
    )

    /**
     * The logged text comes from wireValue, not the constant's name, so renaming a constant leaves
     * the output unchanged.
     */
    enum class Mode(val wireValue: String) {
        Translation("translation"),
        Correction("correction")
    }

    enum class Outcome(val wireValue: String) {
        Success("success"),
        Failed("failed"),
        Blocked("blocked"),
        Unsupported("unsupported"),
        Interrupted("interrupted")
    }

    /**
     * Fields appear in the order of the calls below, and a null optional value leaves its key out
     * instead of logging null.
     */
    fun event(summary: Summary): AppLogEvent {
        val fields = mutableListOf<AppLogField>(
            AppLogField.string("内容ID", summary.itemID),
            AppLogField.asrItemID(summary.asrItemID),
            AppLogField.string("业务模式", summary.mode.wireValue),
            AppLogField.string("处理结果", summary.outcome.wireValue)
        )
        addDuration(fields, "ASR语音时长毫秒", summary.asrSpeechDurationMillis)
        addDuration(fields, "语言检测耗时毫秒", summary.languageDetectionDurationMillis)
        addDuration(fields, "内容审核耗时毫秒", summary.moderationDurationMillis)
        addDuration(fields, "MT耗时毫秒", summary.mtDurationMillis)
        addDuration(fields, "纠错耗时毫秒", summary.correctionDurationMillis)
        addDuration(fields, "TTS耗时毫秒", summary.ttsDurationMillis)
        addDuration(fields, "TTS音频时长毫秒", summary.ttsAudioDurationMillis)
        // The downstream duration is required, so it is always logged; a value of -5 becomes 0.
        fields += AppLogField.durationMillis("下游全链路耗时毫秒", summary.downstreamDurationMillis.coerceAtLeast(0))
        addString(fields, "失败阶段", summary.failureStage)
        addString(fields, "源语言", summary.sourceLanguage)
        addString(fields, "目标语言", summary.targetLanguage)
        fields += AppLogField.int("源文本长度", summary.sourceTextLength.coerceAtLeast(0))
        summary.outputTextLength?.let { fields += AppLogField.int("输出文本长度", it.coerceAtLeast(0)) }

        return AppLogEvent(
            domain = AppLogDomain.ProcessingDuration,
            level = AppLogLevel.Info,
            name = TERMINAL_EVENT_NAME,
            message = "单条内容处理时长已汇总",
            fields = fields
        )
    }

    private fun addDuration(fields: MutableList<AppLogField>, key: String, value: Long?) {
        value?.let { fields += AppLogField.durationMillis(key, it.coerceAtLeast(0)) }
    }

    private fun addString(fields: MutableList<AppLogField>, key: String, value: String?) {
        // An empty string is treated like null, so a failureStage of "" adds no field.
        value?.takeIf { it.isNotEmpty() }?.let { fields += AppLogField.string(key, it) }
    }
}
