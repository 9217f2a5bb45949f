/*
 * Adapts the unlock controller's handleDeviceSecretKey into a (String) -> Unit callback and passes
 * each key through unchanged.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.secrets.DeviceAISecretsUnlockController

internal class SecretKeyHandler(
    private val controller: DeviceAISecretsUnlockController,
) : (String) -> Unit {
    override fun invoke(secretKey: String) {
        controller.handleDeviceSecretKey(secretKey)
    }
}
