/*
 * Wraps a raw mode string in an inline value class without allocation.
 */
package com.zalvoza.translator.services.recognition

@JvmInline
value class AppRecognitionMode(
    val rawValue: String,
) {
    companion object
}
