/*
 * Ties each feedback sound to its bundled raw resource and to the file name it gets when that
 * resource is copied to disk.
 */
@file:JvmName("CorrectionFeedbackSoundResolverKt")

package com.zalvoza.translator.features.expression.correction.pipeline

import com.zalvoza.translator.R

internal val CorrectionFeedbackSound.resourceID: Int
    get() {
        return when (this) {
            CorrectionFeedbackSound.Perfect -> R.raw.correction_feedback_1
            CorrectionFeedbackSound.Coherent -> R.raw.correction_feedback_2
            CorrectionFeedbackSound.CompleteSentence -> R.raw.correction_feedback_4
        }
    }

/**
 * The resolver also uses this name as the prefix of its temporary files and matches that prefix
 * during cleanup. Both when expressions are exhaustive, so each new enum entry must be added to
 * each one.
 */
internal val CorrectionFeedbackSound.fileName: String
    get() {
        return when (this) {
            CorrectionFeedbackSound.Perfect -> "correction_feedback_1.mp3"
            CorrectionFeedbackSound.Coherent -> "correction_feedback_2.mp3"
            CorrectionFeedbackSound.CompleteSentence -> "correction_feedback_4.mp3"
        }
    }
