/*
 * Suspends until the authentication deferred completes, then returns its JSON or throws its
 * failure.
 */
package com.zalvoza.translator.services.qiduoduo

import com.google.gson.JsonObject

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitAuthResponse(authenticated: CompletableDeferred<JsonObject>): JsonObject {
    return authenticated.await()
}
