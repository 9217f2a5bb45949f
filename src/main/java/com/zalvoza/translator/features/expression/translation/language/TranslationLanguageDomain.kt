/*
 * Produces the source and target language labels recorded when a translation mode starts.
 * Single-direction mode reports a fixed literal as its source; bilingual mode reports both display
 * names of its pair.
 */
package com.zalvoza.translator.features.expression.translation.language

/**
 * Single-direction configurations have only a target, so this returns the same literal for every
 * one of them.
 */
val TranslationLanguageConfiguration.modeStartedAnalyticsSourceLanguage: String
    get() = when (this) {
        is TranslationLanguageConfiguration.SingleDirection -> "自动识别"
        is TranslationLanguageConfiguration.Bilingual -> pair.first.displayName
    }

val TranslationLanguageConfiguration.modeStartedAnalyticsTargetLanguage: String
    get() = when (this) {
        is TranslationLanguageConfiguration.SingleDirection -> target.displayName
        is TranslationLanguageConfiguration.Bilingual -> pair.second.displayName
    }
