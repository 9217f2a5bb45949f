@file:JvmName("ExpressionModeKt")

package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.services.recognition.AppRecognitionMode
import com.zalvoza.translator.services.recognition.correction
import com.zalvoza.translator.services.recognition.translation

/**
 * No else branch: adding an ExpressionMode forces a mapping here.
 */
fun ExpressionMode.toAppRecognitionMode(): AppRecognitionMode = when (this) {
    ExpressionMode.Translation -> AppRecognitionMode.translation
    ExpressionMode.Correction -> AppRecognitionMode.correction
}

/**
 * Values other than translation and correction map to null.
 */
fun AppRecognitionMode.toExpressionModeOrNull(): ExpressionMode? = when (this) {
    AppRecognitionMode.translation -> ExpressionMode.Translation
    AppRecognitionMode.correction -> ExpressionMode.Correction
    else -> null
}
