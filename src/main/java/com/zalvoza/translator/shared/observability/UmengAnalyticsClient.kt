/*
 * Abstracts the four analytics SDK calls so UmengAnalytics can run against any implementation.
 */
package com.zalvoza.translator.shared.observability

interface UmengAnalyticsClient {
    fun preInitialize(appKey: String, channel: String)
    fun submitPrivacyConsent(granted: Boolean)
    fun initialize(appKey: String, channel: String)
    fun track(eventName: String, properties: Map<String, Any>)
}
