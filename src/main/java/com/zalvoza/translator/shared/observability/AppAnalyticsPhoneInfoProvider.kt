/*
 * Single-method contract whose implementations supply an AppAnalyticsPhoneInfo whenever current()
 * is called.
 */
package com.zalvoza.translator.shared.observability

interface AppAnalyticsPhoneInfoProvider {
    fun current(): AppAnalyticsPhoneInfo
}
