/*
 * Carries a server error's message plus optional type, code, parameter and event identifiers.
 */
package com.zalvoza.translator.services.asr

data class ASRServerError(
    val message: String,
    val type: String?,
    val code: String?,
    val param: String?,
    val eventID: String?
)
