/*
 * Builds placeholder strings for secret ids and turns them back into real keys from the shared
 * vault when they are resolved.
 */
package com.zalvoza.translator.services.secrets

object AISecretsRuntimeAPIKey {
    private const val prefix = "__AI_SECRET__:"

    fun placeholder(id: AISecretIdentifier): String =
        "$prefix${id.rawValue}"

    fun resolve(value: String): String {
        // Strings without the prefix pass through unchanged, so ordinary keys and placeholders can
        // share the same fields.
        if (!value.startsWith(prefix)) return value
        val raw = value.removePrefix(prefix)
        val id = AISecretIdentifier.entries.firstOrNull { it.rawValue == raw }
            ?: throw AISecretsRuntimeError.UnknownPlaceholder(value)
        // Resolving a known placeholder before the vault is unlocked throws NotUnlocked.
        val secrets = AISecretsRuntime.vault.currentSecrets ?: throw AISecretsRuntimeError.NotUnlocked
        // The AliMT values are optional in the unlocked record, so a null or empty one throws
        // here, and Listening always throws because no field holds it.
        return when (id) {
            AISecretIdentifier.Dashscope -> secrets.dashScopeAPIKey
            AISecretIdentifier.AliMTAccessKeyID -> secrets.aliMTAccessKeyID?.takeIf { it.isNotEmpty() }
                ?: throw AISecretsRuntimeError.MissingSecret(id.rawValue)
            AISecretIdentifier.AliMTAccessKeySecret -> secrets.aliMTAccessKeySecret?.takeIf { it.isNotEmpty() }
                ?: throw AISecretsRuntimeError.MissingSecret(id.rawValue)
            AISecretIdentifier.CorrectionLLM -> secrets.correctionLLMAPIKey
            AISecretIdentifier.ScenarioPracticeLLM -> secrets.scenarioPracticeLLMAPIKey
            AISecretIdentifier.ContentModerationLLM -> secrets.contentModerationLLMAPIKey
            AISecretIdentifier.PrimaryTTS -> secrets.primaryTTSAPIKey
            AISecretIdentifier.Listening -> throw AISecretsRuntimeError.MissingSecret(id.rawValue)
        }
    }
}
