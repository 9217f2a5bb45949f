/*
 * Suspending source of textbook pages for a list request, and of filter options.
 */
package com.zalvoza.translator.features.textbooks

interface TextbookService {
    suspend fun fetchBooks(request: TextbookListRequest): TextbookPage

    suspend fun fetchFilters(): TextbookFilterOptions
}
