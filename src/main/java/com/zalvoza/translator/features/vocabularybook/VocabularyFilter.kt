package com.zalvoza.translator.features.vocabularybook

internal enum class VocabularyFilter {
    ALL,
    FAVORITES,
}
