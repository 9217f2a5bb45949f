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
                // Null languages leaves recognition unlocked; Correction uses 1,200-byte chunks,
                // the other profiles use 800.
                Translation -> FunAsrDialogConfiguration(languages = null, chunkBytes = 800)
                Correction -> FunAsrDialogConfiguration(languages = listOf("en"), chunkBytes = 1_200)
                ScenarioPractice -> FunAsrDialogConfiguration(languages = listOf("en"), chunkBytes = 800)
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
