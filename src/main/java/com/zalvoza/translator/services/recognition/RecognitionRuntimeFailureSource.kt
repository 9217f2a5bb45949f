/*
 * Tags which part of recognition a failure came from, in four categories.
 */
package com.zalvoza.translator.services.recognition

enum class RecognitionRuntimeFailureSource {
    Asr,
    Audio,
    ForegroundService,
    Runtime,
}
