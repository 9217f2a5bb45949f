/*
 * Serializable record of a listen filter choice: dimension, tag, optional tag name.
 */
package com.zalvoza.translator.features.listen

import kotlinx.serialization.Serializable

@Serializable
data class SavedListenFilterEntry(
    val dimensionId: String,
    val tagId: String,
    val tagName: String? = null
)
