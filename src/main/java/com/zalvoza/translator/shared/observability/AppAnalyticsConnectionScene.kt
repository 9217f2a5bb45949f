/*
 * Two fixed connection scenes, each holding its lowercase string in rawValue.
 */
package com.zalvoza.translator.shared.observability

enum class AppAnalyticsConnectionScene(val rawValue: String) {
    Onboarding("onboarding"),
    Runtime("runtime")
}
