package com.zalvoza.translator.services.recognition

import java.util.UUID

/**
 * Unique identifier for one running recognition lifecycle.
 */
@JvmInline
value class AppRecognitionLifecycleID(
    val rawValue: String = UUID.randomUUID().toString(),
)
