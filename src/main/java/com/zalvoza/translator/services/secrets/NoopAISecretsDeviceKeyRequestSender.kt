/*
 * Singleton sender whose requestDeviceSecretKey call does nothing and just returns Unit.
 */
package com.zalvoza.translator.services.secrets

object NoopAISecretsDeviceKeyRequestSender : AISecretsDeviceKeyRequestSending {
    override fun requestDeviceSecretKey() = Unit
}
