/*
 * Backs textbook favorites with the vocabulary book: marking a word adds it through the adder, and
 * unmarking clears the favorite flag on stored records. Both paths end by re-reading the store, so
 * the response reports stored state rather than the requested flag.
 */
package com.zalvoza.translator.features.textbooks

import com.zalvoza.translator.features.vocabularybook.VocabularyAddService
import com.zalvoza.translator.features.vocabularybook.VocabularyBookStore
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class VocabularyTextbookFavoriteService(
    private val store: VocabularyBookStore,
    private val adder: VocabularyAddService,
    private val cache: TextbookAudioCaching,
) : TextbookFavoriteService {
    /**
     * Ignoring unknown keys lets stored entry JSON carry fields that TextbookWord lacks.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun favoriteWords(): Set<String> = store.loadRecords()
        .filter { it.isFavorite }
        .map { it.word }
        .toSet()

    override suspend fun setFavorite(request: TextbookFavoriteRequest): TextbookFavoriteResponse {
        val word = requireNotNull(request.word)
        // A mismatch between the request's id and the word's bizId throws IllegalArgumentException
        // before anything is written.
        require(word.bizId == request.wordId)

        if (request.isFavorite) {
            val saved = adder.addTextbookWord(word)
            // Textbook entries keep their full word JSON, used to queue the audio for caching.
            if (saved.source == "textbook") {
                val entry = json.decodeFromString<TextbookWord>(saved.rawEntryJson)
                cache.enqueue(entry.audioCacheRequests())
            }
        } else {
            // Records are matched by word text, not key, so every record sharing that text loses
            // its favorite flag.
            store.loadRecords()
                .filter { it.word == word.wordText }
                .forEach { store.updateFavorite(it.key, false, Instant.now()) }
        }

        return TextbookFavoriteResponse(
            wordId = word.id,
            isFavorite = word.wordText in favoriteWords(),
        )
    }
}
