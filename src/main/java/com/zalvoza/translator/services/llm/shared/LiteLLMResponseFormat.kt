/*
 * Response formats a request can ask for, each mapped to its wire string.
 */
package com.zalvoza.translator.services.llm.shared

enum class LiteLLMResponseFormat(val rawType: String) {
    JsonObject("json_object"),
}
