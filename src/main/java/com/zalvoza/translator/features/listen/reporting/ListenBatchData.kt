/*
 * Serializable batch of listen event results; an absent results field decodes as an empty list.
 */
package com.zalvoza.translator.features.listen.reporting

import kotlinx.serialization.Serializable

@Serializable
internal data class ListenBatchData(
    val results: List<ListenEventResult> = emptyList(),
)
