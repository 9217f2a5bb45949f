/*
 * Serializable root of the filter parameters; absent dimensions decode as an empty list.
 */
package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.Serializable

@Serializable
internal data class FilterParamData(
    val dimensions: List<DimensionDto> = emptyList(),
)
