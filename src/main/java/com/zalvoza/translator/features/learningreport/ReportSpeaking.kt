/*
 * Carries the speaking module's counts and derives an English fraction from them with
 * reportFraction.
 */
package com.zalvoza.translator.features.learningreport

/** 口语模块。 */
data class ReportSpeaking(
    val visible: Boolean,
    val translationCount: Int,
    val englishCount: Int,
) {
    val englishFraction: Float
        get() = reportFraction(englishCount, translationCount)
}
