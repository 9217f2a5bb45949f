/*
 * Decodes a JSON dictionary record into an entry through a private serializable Payload, which
 * renames "audio" to rawAudioUrl and defaults absent optional fields to null or an empty list.
 * Derived properties summarize the translation and re-encode its lines, both using
 * vocabularyBookJson.
 */
package com.zalvoza.translator.features.vocabularybook

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

data class VocabularyEcdictEntry(
    val word: String,
    val key: String,
    val phonetic: String?,
    val definition: String?,
    val translation: String?,
    val translationLines: List<String>,
    val rawAudioUrl: String?,
) {
    /**
     * The first non-blank line wins; otherwise it falls back to the trimmed translation, or ""
     * when that is null. For example, ["", "n. book"] yields "n. book".
     */
    val translationSummary: String
        get() = translationLines.firstOrNull { it.isNotBlank() }
            ?: translation?.trim().orEmpty()

    val translationLinesJson: String
        get() = vocabularyBookJson.encodeToString(
            ListSerializer(String.serializer()),
            translationLines,
        )

    companion object {
        fun decode(rawJson: String): VocabularyEcdictEntry {
            // word and key have no defaults, so a record lacking either throws a
            // SerializationException.
            val payload = vocabularyBookJson.decodeFromString(Payload.serializer(), rawJson)
            return VocabularyEcdictEntry(
                word = payload.word,
                key = payload.key,
                phonetic = payload.phonetic,
                definition = payload.definition,
                translation = payload.translation,
                translationLines = payload.translationLines,
                rawAudioUrl = payload.audio,
            )
        }
    }

    @Serializable
    private data class Payload(
        val word: String,
        val key: String,
        val phonetic: String? = null,
        val definition: String? = null,
        val translation: String? = null,
        val translationLines: List<String> = emptyList(),
        val audio: String? = null,
    )
}
