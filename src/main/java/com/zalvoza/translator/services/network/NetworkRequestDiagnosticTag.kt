/*
 * Tags one network request for diagnostics. Each instance without an explicit requestID gets a new
 * random UUID.
 */
package com.zalvoza.translator.services.network

import java.util.UUID

data class NetworkRequestDiagnosticTag(
    val operation: String,
    val requestID: String = UUID.randomUUID().toString(),
    val providerRequestID: String? = null,
)
