/*
 * Holds the API keys and optional access key pair as one immutable value, with a built-in default
 * for the content moderation key.
 */
package com.zalvoza.translator.services.secrets

data class UnlockedAISecrets(
    val dashScopeAPIKey: String,
    val aliMTAccessKeyID: String? = null,
    val aliMTAccessKeySecret: String? = null,
    val correctionLLMAPIKey: String,
    val scenarioPracticeLLMAPIKey: String,
    val primaryTTSAPIKey: String,
    val contentModerationLLMAPIKey: String = "content-moderation-key"
)
