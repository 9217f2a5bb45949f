/*
 * Fixed set of sixteen log categories, each pairing a Chinese or acronym display label with a
 * unique lowercase snake_case tag.
 */
package com.zalvoza.translator.shared.observability

/**
 * Both properties are unique across entries, so either one can identify an entry.
 */
enum class AppLogDomain(
    val logLabel: String,
    val tag: String
) {
    /**
     * Declaration order sets ordinal and values() order, so inserting an entry shifts the ordinals
     * of every entry after it.
     */
    App(logLabel = "应用", tag = "app"),
    AiSecrets(logLabel = "AI密钥", tag = "ai_secrets"),
    Asr(logLabel = "ASR", tag = "asr"),
    Audio(logLabel = "音频", tag = "audio"),
    ProcessingDuration(logLabel = "处理时长", tag = "processing_duration"),
    Jieli(logLabel = "杰理", tag = "jieli"),
    LearningReport(logLabel = "学习上报", tag = "learning_report"),
    JieliAudio(logLabel = "杰理音频", tag = "jieli_audio"),
    Llm(logLabel = "大模型", tag = "llm"),
    MachineTranslation(logLabel = "机器翻译", tag = "machine_translation"),
    Network(logLabel = "网络", tag = "network"),
    Ota(logLabel = "版本升级", tag = "ota"),
    Persistence(logLabel = "持久化", tag = "persistence"),
    Recognition(logLabel = "识别生命周期", tag = "recognition"),
    ScenarioPractice(logLabel = "情景练习", tag = "scenario_practice"),
    SpeechSynthesis(logLabel = "语音合成", tag = "speech_synthesis")
}
