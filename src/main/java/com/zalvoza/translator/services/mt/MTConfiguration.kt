/*
 * Groups the settings for a translation service; the timeout defaults to 10.0 and the retry count
 * to 1.
 */
package com.zalvoza.translator.services.mt

data class MTConfiguration(
    val apiKey: String,
    val model: String,
    val endpoint: String,
    val timeoutInterval: Double = 10.0,
    val maxRetryCount: Int = 1
)
