/*
 * Makes a recognition failure throwable, tagged by its source and an optional code.
 */
package com.zalvoza.translator.services.recognition

data class RecognitionRuntimeFailure(
    val source: RecognitionRuntimeFailureSource,
    override val message: String,
    val code: String? = null,
) : RuntimeException(message)
