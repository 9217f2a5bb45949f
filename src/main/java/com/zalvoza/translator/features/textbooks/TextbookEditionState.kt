/*
 * Holds Compose-observable state for a textbook edition search: query, filtered sections, loading
 * flag and error text. updateQuery and requestSearch do not fetch; they bump searchRequestRevision
 * and set shouldDebounce, and search performs the fetch. A shared generation counter lets any
 * later request or search supersede an earlier search, which then writes nothing more.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal class TextbookEditionState(
    private val service: TextbookEditionService
) {
    var query by mutableStateOf("")
        private set

    var searchRequestRevision by mutableStateOf(0)
        private set

    var shouldDebounce by mutableStateOf(false)
        private set

    var sections by mutableStateOf(emptyList<TextbookEditionSection>())
        private set

    var isLoading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var revision by mutableStateOf(0)
        private set

    /**
     * Each search captures its own value; once another call bumps this, that search drops its
     * results, error and loading reset.
     */
    private var generation = 0

    fun updateQuery(value: String) {
        if (query == value) return

        query = value
        requestSearch(debounced = true)
    }

    fun requestSearch(debounced: Boolean = false) {
        generation += 1
        // A superseded in-flight search skips its finally reset, so the spinner is cleared here
        // instead.
        isLoading = false
        error = null
        shouldDebounce = debounced
        searchRequestRevision += 1
    }

    suspend fun search(debounced: Boolean = false) {
        generation += 1
        val session = generation
        val request = TextbookEditionRequest(query = query.trim())

        try {
            // Typing "a" then "ab" within 500 ms bumps generation, so the first search returns at
            // the check below.
            if (debounced) delay(500)
            coroutineContext.ensureActive()
            if (session != generation) return

            isLoading = true
            error = null
            sections = emptyList()
            val response = service.fetchEditions(request)
            coroutineContext.ensureActive()
            if (session != generation) return

            sections = response.sections
                .filter { section -> section.items.isNotEmpty() }
            revision += 1
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            if (session == generation) {
                // Other exceptions, or a TextbookRequestError with a null message, get the fixed
                // retry message.
                error = (exception as? TextbookRequestError)?.message
                    ?: "教材版本加载失败，点击重试"
            }
        } finally {
            if (session == generation) {
                isLoading = false
            }
        }
    }
}
