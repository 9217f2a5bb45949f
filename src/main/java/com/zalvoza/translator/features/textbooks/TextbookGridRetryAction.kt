/*
 * Suspending function object that ignores its coroutine scope and asks the list state to retry.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.coroutines.CoroutineScope

internal class TextbookGridRetryAction(private val state: TextbookListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.retry()
    }
}
