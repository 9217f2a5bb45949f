/*
 * Suspending contract implemented by ContentModerationService that turns one request into one
 * result.
 */
package com.zalvoza.translator.services.llm.contentmoderation

interface ContentModerationServiceProtocol {
    suspend fun moderate(request: ContentModerationRequest): ContentModerationResult
}
