/*
 * Names which of the two language fields, source or target, is meant.
 */
package com.zalvoza.translator.features.expression.translation.language

internal enum class TranslationSingleDirectionLanguageField {
    Source,
    Target,
}
