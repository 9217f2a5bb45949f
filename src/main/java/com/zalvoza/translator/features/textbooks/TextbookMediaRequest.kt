/*
 * kotlinx.serialization data class holding a media request's single bizId string.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

@Serializable
public data class TextbookMediaRequest(
    public val bizId: String,
)
