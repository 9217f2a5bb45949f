package com.zalvoza.translator.services.recognition

/**
 * 前台识别的功能档位。
 */
enum class RecognitionFeatureProfile {
    /**
     * 互译，不锁定识别语言。
     */
    Translation,

    /**
     * 纠音，固定英文识别。
     */
    Correction,

    /**
     * 场景练习，固定英文识别。
     */
    ScenarioPractice,
    ;

    /**
     * 返回各功能的 FunASR 配置。
     */
    val funAsrConfiguration: FunAsrDialogConfiguration
        get() =
            when (this) {
                // Null language hints leave recognition unlocked; Correction ends a sentence after
                // 1,200 ms of silence, the other profiles after 800.
                Translation -> FunAsrDialogConfiguration(languageHints = null, maxSentenceSilenceMillis = 800)
                Correction -> FunAsrDialogConfiguration(languageHints = listOf("en"), maxSentenceSilenceMillis = 1_200)
                ScenarioPractice -> FunAsrDialogConfiguration(languageHints = listOf("en"), maxSentenceSilenceMillis = 800)
            }

    /**
     * 返回电平条数量。
     */
    val spectrumBandCount: Int
        get() =
            when (this) {
                // Scenario practice shows 12 level bars, three times the 4 used elsewhere.
                Translation, Correction -> 4
                ScenarioPractice -> 12
            }
}
