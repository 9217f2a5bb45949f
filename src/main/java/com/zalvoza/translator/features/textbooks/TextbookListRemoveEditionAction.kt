/*
 * Suspending function object that ignores its coroutine scope and asks the list state to remove
 * the edition.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.coroutines.CoroutineScope

internal class TextbookListRemoveEditionAction(private val state: TextbookListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.removeEdition()
    }
}
