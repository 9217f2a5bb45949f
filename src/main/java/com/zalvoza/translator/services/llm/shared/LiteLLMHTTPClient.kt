/*
 * Abstraction that sends an OkHttp request and returns the body bytes with the status.
 */
package com.zalvoza.translator.services.llm.shared

import okhttp3.Request

interface LiteLLMHTTPClient {
    suspend fun data(request: Request): LiteLLMHTTPResponse
}
