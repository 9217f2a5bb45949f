/*
 * Contract for getting a local file path, or null when unavailable.
 */
package com.zalvoza.translator.features.expression.translation

interface TranslationSensitiveContentSoundResolving {
    fun filePath(): String?
}
