/*
 * Lists the four possible results of adding a word to the vocabulary book; only Added carries a
 * record.
 */
package com.zalvoza.translator.features.vocabularybook

sealed interface VocabularyAddOutcome {
    data class Added(val record: VocabularyRecord) : VocabularyAddOutcome

    data object AlreadyExists : VocabularyAddOutcome

    data object DictionaryFailed : VocabularyAddOutcome

    data object UnsupportedToken : VocabularyAddOutcome
}
