/*
 * Preflight that returns Allowed for every recognition mode, without any checks or suspension.
 */
package com.zalvoza.translator.services.recognition

object AllowingAppRecognitionLifecyclePreflight : AppRecognitionLifecyclePreflighting {
    override suspend fun canStartRecognition(mode: AppRecognitionMode): AppRecognitionLifecyclePreflightResult =
        AppRecognitionLifecyclePreflightResult.Allowed
}
