package com.zalvoza.translator.features.expression.translation.language

/**
 * The languages reported when translation starts: a bilingual pair reports both members, one
 * target language reports no source, because the source is detected per sentence.
 */
fun TranslationLanguageConfiguration.getModeStartedAnalyticsSourceLanguage(): String? =
    when (this) {
        is TranslationLanguageConfiguration.Bilingual -> pair.first.asrCode
        is TranslationLanguageConfiguration.SingleDirection -> null
    }

fun TranslationLanguageConfiguration.getModeStartedAnalyticsTargetLanguage(): String? =
    when (this) {
        is TranslationLanguageConfiguration.Bilingual -> pair.second.asrCode
        is TranslationLanguageConfiguration.SingleDirection -> target.asrCode
    }
