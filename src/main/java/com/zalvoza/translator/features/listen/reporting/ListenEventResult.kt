/*
 * Server receipt for one event; every field has a default, so absent keys still decode.
 */
package com.zalvoza.translator.features.listen.reporting

import kotlinx.serialization.Serializable

@Serializable
internal data class ListenEventResult(
    val eventId: String = "",
    val status: String = "",
    val code: String? = null,
    val retryable: Boolean? = null,
)
