/*
 * Unlocks the AI secrets vault with a key that a connected device sends. Each RCSP-ready event
 * starts a bounded loop that asks the device for its key, unless the vault is already unlocked or
 * a loop is already running. handleDeviceSecretKey decodes the reply, loads the encrypted document
 * and unlocks the vault with it, then cancels the loop on success. No requests go out until start
 * is called, and later calls to start do nothing.
 */
package com.zalvoza.translator.services.secrets

import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class DeviceAISecretsUnlockController(
    private val documentLoader: () -> EncryptedAISecretsDocument,
    private val requestSender: AISecretsDeviceKeyRequestSending,
    private val rcspReadyEvents: Flow<Unit>,
    private val vault: AISecretsVault,
    private val scope: CoroutineScope,
    private val retryDelayMillis: Long = DEFAULT_DEVICE_KEY_REQUEST_RETRY_DELAY_MILLIS,
    private val maxRequestAttempts: Int = DEFAULT_DEVICE_KEY_REQUEST_MAX_ATTEMPTS,
) {
    private var rcspReadyJob: Job? = null
    private var requestRetryJob: Job? = null

    fun start() {
        if (rcspReadyJob != null) {
            return
        }
        rcspReadyJob = scope.launch {
            rcspReadyEvents.collect { startDeviceSecretKeyRequestRetriesIfNeeded() }
        }
    }

    /**
     * Replies are ignored once the vault holds secrets, so duplicate or late keys never unlock
     * again. Decode or unlock failures are only logged, not thrown, and the retry loop keeps
     * running so a later reply can still succeed.
     */
    fun handleDeviceSecretKey(base64Key: String) {
        if (vault.currentSecrets != null) {
            return
        }

        runCatching {
            val deviceKeyBytes = decodeDeviceSecretKey(base64Key)
            vault.unlock(documentLoader(), deviceKeyBytes)
        }.onSuccess {
            requestRetryJob?.cancel()
            requestRetryJob = null
            logInfo("设备密钥解锁成功")
        }.onFailure { error ->
            logError("设备密钥解锁失败", error)
        }
    }

    /**
     * A 32-byte key arrives as 44 Base64 characters with one padding sign. Malformed Base64 raises
     * the same length error as a key of the wrong size.
     */
    private fun decodeDeviceSecretKey(base64Key: String): ByteArray {
        val decoded = try {
            Base64.getDecoder().decode(base64Key.trim())
        } catch (e: IllegalArgumentException) {
            throw AISecretsUnlockError.InvalidDeviceKeyLength
        }
        if (decoded.size != 32) {
            throw AISecretsUnlockError.InvalidDeviceKeyLength
        }
        return decoded
    }

    private fun startDeviceSecretKeyRequestRetriesIfNeeded() {
        if (vault.currentSecrets != null) {
            return
        }
        // A finished or cancelled loop fails this check, so the next ready event launches a fresh
        // one.
        if (requestRetryJob?.isActive == true) {
            return
        }

        requestRetryJob = scope.launch {
            // With the defaults there are at most 5 requests 500 ms apart and no wait after the
            // last. The vault is checked before each send, so an unlock between attempts stops the
            // loop.
            repeat(maxRequestAttempts) { attemptIndex ->
                if (vault.currentSecrets != null) {
                    return@launch
                }
                requestSender.requestDeviceSecretKey()
                if (attemptIndex < maxRequestAttempts - 1) {
                    delay(retryDelayMillis)
                }
            }
        }
    }

    private companion object {
        const val DEFAULT_DEVICE_KEY_REQUEST_RETRY_DELAY_MILLIS = 500L
        const val DEFAULT_DEVICE_KEY_REQUEST_MAX_ATTEMPTS = 5
    }
}
