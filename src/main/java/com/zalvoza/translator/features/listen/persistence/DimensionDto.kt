/*
 * Serializable filter dimension; absent keys decode as null names or an empty tag list.
 */
package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.Serializable

@Serializable
internal data class DimensionDto(
    val dimensionBizId: String? = null,
    val dimensionName: String? = null,
    val tags: List<TagDto> = emptyList(),
)
