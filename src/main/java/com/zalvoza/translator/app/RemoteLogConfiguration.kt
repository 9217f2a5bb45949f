/*
 * Holds the settings for remote log export, with Disabled as a ready-made off state.
 */
package com.zalvoza.translator.app

data class RemoteLogConfiguration(
    val isEnabled: Boolean,
    val endpoint: String?,
    val headers: Map<String, String>,
    val serviceName: String,
    val deploymentEnvironment: String?,
    val resourceAttributes: Map<String, String>,
) {
    companion object {
        const val DefaultServiceName = "translator-android"
        /**
         * Turned off, with no endpoint, headers or attributes, but still naming the default
         * service.
         */
        val Disabled: RemoteLogConfiguration =
            RemoteLogConfiguration(
                isEnabled = false,
                endpoint = null,
                headers = emptyMap(),
                serviceName = DefaultServiceName,
                deploymentEnvironment = null,
                resourceAttributes = emptyMap(),
            )
    }
}
