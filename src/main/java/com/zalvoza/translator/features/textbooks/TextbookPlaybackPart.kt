/*
 * Chooses which clip a word plays: its word, example or combined audio.
 */
package com.zalvoza.translator.features.textbooks

enum class TextbookPlaybackPart {
    Word,
    Example,
    Combined
}
