/*
 * Inline type-safe wrapper for a raw command string. The empty companion allows companion
 * extensions.
 */
package com.zalvoza.translator.services.recognition

@JvmInline
value class AppRecognitionDeviceCommand(val rawValue: String) {
    companion object
}
