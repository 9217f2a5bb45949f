/*
 * Maps integer correction result codes to the feedback sounds that have one.
 */
package com.zalvoza.translator.features.expression.correction.pipeline

enum class CorrectionFeedbackSound(val resultCode: Int) {
    Perfect(resultCode = 1),
    Coherent(resultCode = 2),
    CompleteSentence(resultCode = 4),
    ;

    companion object {
        /**
         * Returns null for a null result or any code without an entry, such as 3.
         */
        fun fromResult(result: Int?): CorrectionFeedbackSound? {
            return CorrectionFeedbackSound.entries.firstOrNull { it.resultCode == result }
        }
    }
}
