/*
 * Checks an encrypted secrets document's schema, algorithm and key length, then decrypts every
 * entry with AES-GCM and builds an UnlockedAISecrets record from the plaintexts; any failing entry
 * stops the whole unlock.
 */
package com.zalvoza.translator.services.secrets

import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AISecretsUnlocker {
    /**
     * Same raw value as AISecretIdentifier.PrimaryTTS, kept here as a separate literal.
     */
    private val primaryTTSSecretID = "englishTTS"

    fun unlock(document: EncryptedAISecretsDocument, deviceKey: ByteArray): UnlockedAISecrets {
        if (document.schemaVersion != 1) {
            throw AISecretsUnlockError.UnsupportedSchemaVersion(document.schemaVersion)
        }
        if (document.algorithm != "AES-256-GCM") {
            throw AISecretsUnlockError.UnsupportedAlgorithm(document.algorithm)
        }
        if (deviceKey.size != 32) {
            throw AISecretsUnlockError.InvalidDeviceKeyLength
        }

        // If an id appears twice, associate keeps the last entry, and entries whose ids match no
        // field are still decrypted and then ignored.
        val decrypted = document.secrets.associate { secret ->
            secret.id to decrypt(secret, deviceKey)
        }

        // The two AliMT values become null when absent or empty; every other field must decrypt to
        // a non-empty string, or MissingRequiredSecret is thrown.
        return UnlockedAISecrets(
            dashScopeAPIKey = decrypted.unlockRequired(AISecretIdentifier.Dashscope.rawValue),
            aliMTAccessKeyID = decrypted[AISecretIdentifier.AliMTAccessKeyID.rawValue]?.takeIf { it.isNotEmpty() },
            aliMTAccessKeySecret = decrypted[AISecretIdentifier.AliMTAccessKeySecret.rawValue]?.takeIf { it.isNotEmpty() },
            correctionLLMAPIKey = decrypted.unlockRequired(AISecretIdentifier.CorrectionLLM.rawValue),
            scenarioPracticeLLMAPIKey = decrypted.unlockRequired(AISecretIdentifier.ScenarioPracticeLLM.rawValue),
            primaryTTSAPIKey = decrypted.unlockRequired(primaryTTSSecretID),
            contentModerationLLMAPIKey = decrypted.unlockRequired(AISecretIdentifier.ContentModerationLLM.rawValue),
        )
    }

    private fun Map<String, String>.unlockRequired(key: String): String =
        this[key]?.takeIf { it.isNotEmpty() } ?: throw AISecretsUnlockError.MissingRequiredSecret(key)

    private fun decrypt(secret: EncryptedAISecret, deviceKey: ByteArray): String {
        val nonce = decodeBase64(secret.nonce, secret.id)
        val ciphertext = decodeBase64(secret.ciphertext, secret.id)
        val tag = decodeBase64(secret.tag, secret.id)
        // An authentication failure or a bad nonce comes up as a JCE exception and is mapped to
        // DecryptionFailed with the secret id.
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(deviceKey, "AES"),
                GCMParameterSpec(128, nonce),
            )
            // The document stores the GCM tag separately, but the JCE cipher expects it appended
            // to the ciphertext, so the two are joined before doFinal; the 128 in the parameter
            // spec is a 16-byte tag.
            cipher.doFinal(ciphertext + tag).decodeToString()
        } catch (exception: GeneralSecurityException) {
            throw AISecretsUnlockError.DecryptionFailed(secret.id)
        } catch (exception: IllegalArgumentException) {
            throw AISecretsUnlockError.DecryptionFailed(secret.id)
        }
    }

    private fun decodeBase64(value: String, secretID: String): ByteArray {
        return try {
            Base64.getDecoder().decode(value)
        } catch (_: IllegalArgumentException) {
            throw AISecretsUnlockError.InvalidBase64(secretID)
        }
    }
}
