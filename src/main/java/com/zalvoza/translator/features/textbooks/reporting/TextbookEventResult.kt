/*
 * Serializable per-event receipt; the defaults let entries missing fields still decode instead of
 * failing.
 */
package com.zalvoza.translator.features.textbooks.reporting

import kotlinx.serialization.Serializable

@Serializable
data class TextbookEventResult(
    val eventId: String = "",
    val status: String = "",
    val code: String? = null,
    val retryable: Boolean? = null,
)
