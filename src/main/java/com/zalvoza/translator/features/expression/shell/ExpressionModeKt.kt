/*
 * Maps between the two expression modes and the app-wide recognition modes, so the shell can talk
 * to the recognition services.
 */
@file:JvmName("ExpressionModeKt")

package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.services.recognition.AppRecognitionMode
import com.zalvoza.translator.services.recognition.Correction
import com.zalvoza.translator.services.recognition.Translation

/**
 * This when has no else branch, so adding an expression mode will not compile until it is mapped
 * here.
 */
fun ExpressionMode.toAppRecognitionMode(): AppRecognitionMode = when (this) {
    ExpressionMode.Translation -> AppRecognitionMode.Translation
    ExpressionMode.Correction -> AppRecognitionMode.Correction
}

/**
 * Returns null for any recognition mode besides Translation and Correction, so callers must handle
 * modes outside the expression feature.
 */
fun AppRecognitionMode.toExpressionModeOrNull(): ExpressionMode? = when (this) {
    AppRecognitionMode.Translation -> ExpressionMode.Translation
    AppRecognitionMode.Correction -> ExpressionMode.Correction
    else -> null
}
