/*
 * Plain value holder for four phone description strings, with value-based equality.
 */
package com.zalvoza.translator.shared.observability

data class AppAnalyticsPhoneInfo(
    val brand: String,
    val model: String,
    val marketName: String,
    val operatingSystem: String
)
