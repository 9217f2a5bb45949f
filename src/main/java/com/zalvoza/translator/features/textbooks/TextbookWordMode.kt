/*
 * The three modes a word route can open in: playback, learn, recite.
 */
package com.zalvoza.translator.features.textbooks

enum class TextbookWordMode {
    Playback,
    Learn,
    Recite,
}
