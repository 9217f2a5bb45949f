package com.zalvoza.translator.features.textbooks

/**
 * Serves words from a detail that is already loaded: the requested unit's words, or every unit's
 * words in order when the request names no unit.
 */
class DetailTextbookWordsService(
    private val detail: TextbookDetail,
) : TextbookWordsService {
    override suspend fun fetchWords(request: TextbookWordsRequest): TextbookWordsResponse {
        val units = detail.units.filter { request.unitId == null || it.id == request.unitId }
        return TextbookWordsResponse(words = units.flatMap { it.words })
    }
}
