/*
 * Lets a component take an optional trace ID for recognition diagnostics.
 */
package com.zalvoza.translator.services.audio.core

interface RecognitionDiagnosticsConfigurable {
    fun configureRecognitionDiagnostics(traceID: String?)
}
