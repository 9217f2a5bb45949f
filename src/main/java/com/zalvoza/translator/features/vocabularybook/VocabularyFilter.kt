/*
 * Two list choices: every vocabulary entry, or favorites only.
 */
package com.zalvoza.translator.features.vocabularybook

enum class VocabularyFilter {
    ALL,
    FAVORITES,
}
