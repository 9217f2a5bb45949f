/*
 * A row pairs a record with its display flags and joins its translation lines for list display.
 */
package com.zalvoza.translator.features.vocabularybook

data class VocabularyPresentationRow(
    val record: VocabularyRecord,
    val translationLines: List<String>,
    val isDefinitionHidden: Boolean,
    val isPlaying: Boolean,
) {
    val id: String
        get() = record.id

    /**
     * ["  n. apple ", "", "v. x"] gives "n. apple；v. x".
     */
    val listDefinitionText: String
        get() = translationLines
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .joinToString("；")
}
