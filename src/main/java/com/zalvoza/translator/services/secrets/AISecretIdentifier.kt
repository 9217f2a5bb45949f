/*
 * Names each secret slot with the raw string id that matches entries in the encrypted document and
 * in runtime placeholder strings.
 */
package com.zalvoza.translator.services.secrets

enum class AISecretIdentifier(val rawValue: String) {
    Dashscope("dashscope"),
    AliMTAccessKeyID("alimtAccessKeyId"),
    AliMTAccessKeySecret("alimtAccessKeySecret"),
    CorrectionLLM("correctionLLM"),
    ScenarioPracticeLLM("scenarioPracticeLLM"),
    ContentModerationLLM("contentModerationLLM"),
    PrimaryTTS("englishTTS"),
    Listening("listening"),
}
