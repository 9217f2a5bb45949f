/*
 * Turns a recognition mode into its Chinese display name by matching the mode's raw value string.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.recognition.AppRecognitionMode

/** 入口原点 mode 标识转中文展示名——总机侧桥接：管线数据类型零用户可见串，中文由调用点转 */
internal object RecognitionModeLabel : (AppRecognitionMode) -> String {
    /**
     * Any raw value other than the two matched falls back to the scenario practice label.
     */
    override operator fun invoke(mode: AppRecognitionMode): String = when (mode.rawValue) {
        "translation" -> "实时翻译"
        "correction" -> "语法纠错"
        else -> "情景练习"
    }
}
