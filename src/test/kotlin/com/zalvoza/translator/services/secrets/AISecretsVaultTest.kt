/*
 * Tests two parts of secret handling. AISecretsRuntimeAPIKey resolves placeholders through the
 * process-wide AISecretsRuntime.vault. DeviceAISecretsUnlockController must leave its own vault
 * locked when no device key decrypts the encrypted document. The global vault is reset after each
 * test so one test's stored secrets cannot leak into another.
 */
package com.zalvoza.translator.services.secrets

import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class AISecretsVaultTest {
    @After
    fun lockAgain() = AISecretsRuntime.vault.reset()

    @Test
    fun placeholdersResolveOnlyFromAnUnlockedVault() {
        val dashscope = AISecretsRuntimeAPIKey.placeholder(AISecretIdentifier.Dashscope)
        // A string that is not a placeholder is returned unchanged, even while the vault is
        // locked.
        assertEquals("literal-key", AISecretsRuntimeAPIKey.resolve("literal-key"))
        assertThrows(AISecretsRuntimeError.NotUnlocked::class.java) { AISecretsRuntimeAPIKey.resolve(dashscope) }
        // The unknown identifier is reported even though the vault is locked, so identifiers are
        // checked before the lock.
        assertThrows(AISecretsRuntimeError.UnknownPlaceholder::class.java) { AISecretsRuntimeAPIKey.resolve("__AI_SECRET__:nope") }

        AISecretsRuntime.vault.store(
            UnlockedAISecrets(
                dashScopeAPIKey = "ds",
                correctionLLMAPIKey = "corr",
                scenarioPracticeLLMAPIKey = "scen",
                primaryTTSAPIKey = "tts",
            ),
        )

        assertEquals("ds", AISecretsRuntimeAPIKey.resolve(dashscope))
        // The "englishTTS" identifier resolves to primaryTTSAPIKey, written here in raw
        // placeholder form.
        assertEquals("tts", AISecretsRuntimeAPIKey.resolve("__AI_SECRET__:englishTTS"))
        // The identifier is known, but the unlocked secrets have no value for it, so resolving it
        // throws MissingSecret.
        assertThrows(AISecretsRuntimeError.MissingSecret::class.java) {
            AISecretsRuntimeAPIKey.resolve(AISecretsRuntimeAPIKey.placeholder(AISecretIdentifier.AliMTAccessKeyID))
        }
    }

    @Test
    fun deviceKeysThatDoNotDecryptTheDocumentLeaveTheVaultLocked() {
        val vault = AISecretsVault()
        val garbage = Base64.getEncoder().encodeToString(ByteArray(16))
        // The document holds one dashscope secret with a 12-byte nonce and 16-byte ciphertext and
        // tag.
        val controller = DeviceAISecretsUnlockController(
            documentLoader = {
                EncryptedAISecretsDocument(
                    schemaVersion = 1,
                    algorithm = "AES-256-GCM",
                    secrets = listOf(EncryptedAISecret(id = "dashscope", nonce = Base64.getEncoder().encodeToString(ByteArray(12)), ciphertext = garbage, tag = garbage)),
                )
            },
            requestSender = NoopAISecretsDeviceKeyRequestSender,
            rcspReadyEvents = emptyFlow(),
            vault = vault,
            scope = CoroutineScope(Dispatchers.Unconfined),
        )

        // The three inputs are text that is not Base64 and keys that decode to 16 and 32 bytes.
        // None of them may store secrets.
        controller.handleDeviceSecretKey("not base64!")
        controller.handleDeviceSecretKey(Base64.getEncoder().encodeToString(ByteArray(16)))
        controller.handleDeviceSecretKey(Base64.getEncoder().encodeToString(ByteArray(32)))

        assertNull(vault.currentSecrets)
    }
}
