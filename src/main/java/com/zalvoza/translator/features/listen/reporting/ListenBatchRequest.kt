/*
 * Serializable batch of listen events with installation id and app version; every field is
 * required.
 */
package com.zalvoza.translator.features.listen.reporting

import kotlinx.serialization.Serializable

@Serializable
internal data class ListenBatchRequest(
    val installationId: String,
    val appVersion: String,
    val events: List<ListenEvent>,
)
