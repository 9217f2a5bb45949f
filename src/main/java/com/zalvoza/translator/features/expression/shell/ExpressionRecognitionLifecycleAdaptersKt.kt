/*
 * Tells whether a recognition session state means recognition actually began.
 */
@file:JvmName("ExpressionRecognitionLifecycleAdaptersKt")

package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.services.recognition.RecognitionSessionState

/**
 * Only Starting and Running count as started. This when has no else branch, so a new state type
 * must be classified here before it compiles.
 */
internal fun RecognitionSessionState.didStartRecognition(): Boolean = when (this) {
    is RecognitionSessionState.Starting,
    is RecognitionSessionState.Running,
    -> true

    RecognitionSessionState.Idle,
    is RecognitionSessionState.Cleaning,
    is RecognitionSessionState.Failed,
    -> false
}
