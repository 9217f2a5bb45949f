/*
 * Records which word and which audio part are playing; isPlaying is true only when both the word's
 * id and the part match.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookAudioPlayback(
    val wordId: String,
    val part: TextbookAudioPart
) {
    fun isPlaying(word: TextbookWord, part: TextbookAudioPart): Boolean =
        wordId == word.id && this.part == part
}
