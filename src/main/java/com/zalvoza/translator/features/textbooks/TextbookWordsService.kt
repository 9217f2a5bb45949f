package com.zalvoza.translator.features.textbooks

interface TextbookWordsService {
    /**
     * Suspends, so it must be called from a coroutine or another suspend function.
     */
    suspend fun fetchWords(request: TextbookWordsRequest): TextbookWordsResponse
}
