package com.zalvoza.translator.features.vocabularybook

/**
 * One trimmed, non-blank definition line of the detail page.
 */
data class VocabularyDetailDefinitionLine(
    val text: String,
)
