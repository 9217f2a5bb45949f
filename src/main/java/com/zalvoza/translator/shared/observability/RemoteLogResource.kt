/*
 * Names the emitting service, with optional environment and extra string attributes.
 */
package com.zalvoza.translator.shared.observability

data class RemoteLogResource(
    val serviceName: String = "translator-android",
    val deploymentEnvironment: String? = null,
    val attributes: Map<String, String> = emptyMap(),
)
