/*
 * Holds one serializable textbook word card with its text fields, optional audio URLs and
 * read-only aliases over them. replacingMedia returns a copy carrying the audio URLs of a media
 * response for the same card.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class TextbookWord(
    val bizId: String,
    val unitBizId: String,
    val wordBizId: String,
    val wordText: String,
    val phonetic: String,
    val meaningZh: String,
    val exampleText: String,
    val exampleTranslation: String,
    val wordAudioUrl: String? = null,
    val exampleAudioUrl: String? = null,
    val combinedAudioUrl: String? = null,
) {
    @Transient var rawItemJson: String? = null
    val id: String get() = bizId
    val unitId: String get() = unitBizId
    val word: String get() = wordText
    val definition: String get() = meaningZh
    val example: String get() = exampleText
    val translation: String get() = exampleTranslation
    /**
     * A URL that is blank but not null still counts as no audio.
     */
    val hasAudio: Boolean get() = listOf(wordAudioUrl, exampleAudioUrl, combinedAudioUrl).any { !it.isNullOrBlank() }

    fun replacingMedia(media: TextbookMediaResponse): TextbookWord {
        // A response for any other bizId throws IllegalArgumentException.
        require(media.bizId == bizId) { "Unexpected word card" }
        // The apply puts rawItemJson back on the copy, since copy() leaves it null.
        return copy(
            wordAudioUrl = media.wordAudioUrl,
            exampleAudioUrl = media.exampleAudioUrl,
            combinedAudioUrl = media.combinedAudioUrl,
        ).apply { rawItemJson = this@TextbookWord.rawItemJson }
    }
}
