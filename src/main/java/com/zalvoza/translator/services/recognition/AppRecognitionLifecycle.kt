package com.zalvoza.translator.services.recognition

/**
 * App-owned lifecycle snapshot for a currently running recognition session.
 *
 * Lifecycle captures the ID and mode of the session so mode changes can compare
 * source and target modes.
 */
data class AppRecognitionLifecycle(
    val id: AppRecognitionLifecycleID,
    val mode: AppRecognitionMode,
)
