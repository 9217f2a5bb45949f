/*
 * Models the three results of a vocabulary playback request; only Playing carries a record id.
 */
package com.zalvoza.translator.features.vocabularybook

sealed interface VocabularyPlaybackOutcome {
    data object Stopped : VocabularyPlaybackOutcome

    data class Playing(val recordId: String) : VocabularyPlaybackOutcome

    data object Failed : VocabularyPlaybackOutcome
}
