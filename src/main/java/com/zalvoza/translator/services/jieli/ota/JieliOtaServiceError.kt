/*
 * Errors the OTA service can throw, each an Exception with its own message: an HTTP status code, a
 * missing package file name, or an empty package.
 */
package com.zalvoza.translator.services.jieli.ota

sealed class JieliOtaServiceError(message: String) : Exception(message) {
    class HttpStatus(val statusCode: Int) : JieliOtaServiceError("HTTP $statusCode")
    data object MissingPackageFileName : JieliOtaServiceError("Missing OTA package file name")
    data object EmptyPackage : JieliOtaServiceError("Empty OTA package")
}
