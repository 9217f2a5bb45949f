/*
 * Names the two language display styles; a `when` over it must cover both.
 */
package com.zalvoza.translator.features.expression.translation.session

enum class TranslationLanguageDisplayStyle {
    OneWay,
    Bidirectional
}
