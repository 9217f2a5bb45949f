/*
 * Turns a correction result code into a playable sound file path, or null.
 */
package com.zalvoza.translator.features.expression.correction.pipeline

interface CorrectionFeedbackSoundResolving {
    fun filePath(forResult: Int): String?
}
