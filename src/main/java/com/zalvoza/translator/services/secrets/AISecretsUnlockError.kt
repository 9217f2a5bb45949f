/*
 * Errors raised while validating and decrypting the encrypted secrets document, each with an
 * English message naming the failing version, algorithm or secret id.
 */
package com.zalvoza.translator.services.secrets

sealed class AISecretsUnlockError(message: String) : Exception(message) {
    /**
     * Only the key length error has no argument, so it is a singleton object; the others put their
     * argument into the message.
     */
    data object InvalidDeviceKeyLength : AISecretsUnlockError("Device decrypt key must be exactly 32 bytes")
    class UnsupportedSchemaVersion(version: Int) : AISecretsUnlockError("Unsupported encrypted AI secrets schema version: $version")
    class UnsupportedAlgorithm(algorithm: String) : AISecretsUnlockError("Unsupported encrypted AI secrets algorithm: $algorithm")
    class InvalidBase64(secretID: String) : AISecretsUnlockError("Invalid Base64 data for encrypted AI secret: $secretID")
    class DecryptionFailed(secretID: String) : AISecretsUnlockError("Failed to decrypt encrypted AI secret: $secretID")
    class MissingRequiredSecret(secretID: String) : AISecretsUnlockError("Missing required encrypted AI secret: $secretID")
}
