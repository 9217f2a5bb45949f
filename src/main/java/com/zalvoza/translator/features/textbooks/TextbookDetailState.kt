/*
 * Holds Compose-observable load state for one textbook. load() clears prior results, fetches
 * through the service, checks the returned book id, then stores either the detail or a user-facing
 * error.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException

class TextbookDetailState(
    val book: Textbook,
    private val service: TextbookDetailService,
) {
    var detail by mutableStateOf<TextbookDetail?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    val showsSkeleton: Boolean
        get() = detail == null && error == null

    suspend fun load() {
        // Overlapping calls are ignored while a load is in flight.
        if (isLoading) return
        isLoading = true
        error = null
        detail = null
        try {
            val loaded = service.fetchDetail(TextbookDetailRequest(bizId = book.id))
            // A response for a different book counts as a failure rather than being shown.
            if (loaded.book.id != book.id) {
                throw IllegalStateException("Unexpected textbook")
            }
            detail = loaded
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a load error; finally still resets
            // isLoading.
            throw e
        } catch (_: Exception) {
            error = "教材加载失败，请稍后重试"
        } finally {
            isLoading = false
        }
    }
}
