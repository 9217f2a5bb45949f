/*
 * Contract for an object that starts a request for the device secret key.
 */
package com.zalvoza.translator.services.secrets

interface AISecretsDeviceKeyRequestSending {
    fun requestDeviceSecretKey()
}
