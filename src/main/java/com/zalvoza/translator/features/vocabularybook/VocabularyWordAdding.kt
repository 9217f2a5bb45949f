/*
 * Adding a word by its token suspends and returns a VocabularyAddOutcome.
 */
package com.zalvoza.translator.features.vocabularybook

interface VocabularyWordAdding {
    suspend fun addVocabularyWord(token: String): VocabularyAddOutcome
}
