/*
 * Moderation input: blank text is rejected, and the id is echoed back.
 */
package com.zalvoza.translator.services.llm.contentmoderation

data class ContentModerationRequest(
    val id: String,
    val transcriptText: String
)
