/*
 * Serializable request holding the bizId used to fetch one textbook's detail.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

@Serializable
data class TextbookDetailRequest(
    val bizId: String,
)
