/*
 * Serializable record of one encrypted secret: its id, nonce, ciphertext and tag, all strings.
 */
package com.zalvoza.translator.services.secrets

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedAISecret(
    val id: String,
    val nonce: String,
    val ciphertext: String,
    val tag: String,
)
