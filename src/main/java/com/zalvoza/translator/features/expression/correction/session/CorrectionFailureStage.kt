/*
 * Two failure stages, used as the type of the failure stage field in the debug record.
 */
package com.zalvoza.translator.features.expression.correction.session

enum class CorrectionFailureStage {
    Correction,
    TTS
}
