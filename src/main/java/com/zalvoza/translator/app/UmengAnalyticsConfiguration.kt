/*
 * Pairs an analytics app key with a channel name; both default to empty strings.
 */
package com.zalvoza.translator.app

data class UmengAnalyticsConfiguration(
    val appKey: String = "",
    val channel: String = "",
)
