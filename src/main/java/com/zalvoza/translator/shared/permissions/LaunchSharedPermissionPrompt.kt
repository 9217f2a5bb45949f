package com.zalvoza.translator.shared.permissions

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Runs launch on dispatcher for the caller that created the shared request. A caller cancelled
 * before launch starts fails the request, so its waiters and its slot are released; once launch has
 * run, the prompt's result completes the request.
 */
internal suspend fun launchSharedPermissionPrompt(
    request: CompletableDeferred<*>,
    dispatcher: CoroutineDispatcher,
    launch: () -> Unit,
) {
    var launchStarted = false
    try {
        withContext(dispatcher) {
            launchStarted = true
            launch()
        }
    } catch (error: CancellationException) {
        if (!launchStarted) {
            request.completeExceptionally(error)
        }
        throw error
    }
}
