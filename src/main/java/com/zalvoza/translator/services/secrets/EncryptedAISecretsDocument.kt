/*
 * Serializable document grouping encrypted secrets under one schema version and algorithm name.
 */
package com.zalvoza.translator.services.secrets

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedAISecretsDocument(
    val schemaVersion: Int,
    val algorithm: String,
    val secrets: List<EncryptedAISecret>,
)
