/*
 * Names the pipeline stage at which a translation segment failed.
 */
package com.zalvoza.translator.features.expression.translation.session

enum class TranslationSegmentFailureStage {
    LanguageDetection,
    Moderation,
    MT,
    TTS
}
