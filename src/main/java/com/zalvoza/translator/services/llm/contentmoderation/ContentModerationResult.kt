/*
 * Moderation output that pairs the caller's request id with the parsed decision.
 */
package com.zalvoza.translator.services.llm.contentmoderation

data class ContentModerationResult(
    val id: String,
    val decision: ContentModerationDecision
)
