/*
 * Keeps the latest unlocked secrets in an atomic reference, so readers on any thread see either
 * null or a complete record.
 */
package com.zalvoza.translator.services.secrets

import java.util.concurrent.atomic.AtomicReference

class AISecretsVault(private val unlocker: AISecretsUnlocker = AISecretsUnlocker()) {
    private val currentSecretsRef = AtomicReference<UnlockedAISecrets?>(null)

    val currentSecrets: UnlockedAISecrets?
        get() = currentSecretsRef.get()

    /**
     * If the unlock throws, nothing is stored and the previous secrets stay in place.
     */
    fun unlock(document: EncryptedAISecretsDocument, deviceKey: ByteArray) {
        store(unlocker.unlock(document, deviceKey))
    }

    fun store(secrets: UnlockedAISecrets) {
        currentSecretsRef.set(secrets)
    }

    fun reset() {
        currentSecretsRef.set(null)
    }
}
