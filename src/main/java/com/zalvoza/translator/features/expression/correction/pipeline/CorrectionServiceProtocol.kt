/*
 * Suspending contract that maps one correction request to one result.
 */
package com.zalvoza.translator.features.expression.correction.pipeline

interface CorrectionServiceProtocol {
    suspend fun correct(request: CorrectionRequest): CorrectionResult
}
