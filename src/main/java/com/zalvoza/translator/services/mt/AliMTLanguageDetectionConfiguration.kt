/*
 * Holds credentials and endpoint, with default timeout 10.0 and maxRetryCount 1.
 */
package com.zalvoza.translator.services.mt

data class AliMTLanguageDetectionConfiguration(
    val accessKeyID: String,
    val accessKeySecret: String,
    val endpoint: String,
    val timeoutInterval: Double = 10.0,
    val maxRetryCount: Int = 1,
)
