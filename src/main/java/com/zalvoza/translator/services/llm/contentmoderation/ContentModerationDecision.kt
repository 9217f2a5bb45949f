/*
 * Two-way verdict parsed from the model reply: "1" is Allowed, "0" is Blocked.
 */
package com.zalvoza.translator.services.llm.contentmoderation

enum class ContentModerationDecision {
    Allowed,
    Blocked
}
