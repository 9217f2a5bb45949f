/*
 * Tells JieliOtaPromptState which prompt text and behavior to use.
 */
package com.zalvoza.translator.features.settings.ota

enum class JieliOtaPromptSource {
    Software,
    Hardware,
}
