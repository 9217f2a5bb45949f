/*
 * Trims a word and appends '。' unless it already ends in a sentence mark, so "hello " becomes
 * "hello。" while "hi!" stays "hi!".
 */
package com.zalvoza.translator.features.vocabularybook

fun vocabularySynthesisText(word: String): String {
    val trimmedWord = word.trim()
    // Blank input returns an empty string with no mark added.
    if (trimmedWord.isEmpty()) return trimmedWord
    val lastCharacter = trimmedWord.last()
    return if (lastCharacter in sentenceEndings) trimmedWord else "$trimmedWord。"
}

private val sentenceEndings = charArrayOf('.', '!', '?', '。', '！', '？')
