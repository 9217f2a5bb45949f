/*
 * Contract for a suspending check of whether recognition may start in a given mode.
 */
package com.zalvoza.translator.services.recognition

interface AppRecognitionLifecyclePreflighting {
    suspend fun canStartRecognition(mode: AppRecognitionMode): AppRecognitionLifecyclePreflightResult
}
