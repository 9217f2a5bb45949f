/*
 * Word-screen events: play a word within its scope, or pronounce a word, with a flag for its
 * example.
 */
package com.zalvoza.translator.features.textbooks

sealed interface TextbookWordEvent {
    data class PlaybackRequested(
        val scope: TextbookWordScope,
        val word: TextbookWord,
    ) : TextbookWordEvent

    data class PronunciationRequested(
        val word: TextbookWord,
        val example: Boolean,
    ) : TextbookWordEvent
}
