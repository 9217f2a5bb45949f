/*
 * Declares a suspending call mapping a detection request to a detection result.
 */
package com.zalvoza.translator.services.mt

interface AliMTLanguageDetectionServiceProtocol {
    suspend fun detectLanguage(request: AliMTLanguageDetectionRequest): AliMTLanguageDetection
}
