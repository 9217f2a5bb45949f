/*
 * Connection status for the speech UI; only Connected carries a session ID, and that ID may be
 * null.
 */
package com.zalvoza.translator.features.expression.shell.speech

sealed class ExpressionSpeechConnectionSemanticState {
    data object Idle : ExpressionSpeechConnectionSemanticState()
    data object Connecting : ExpressionSpeechConnectionSemanticState()
    data class Connected(val sessionID: String?) : ExpressionSpeechConnectionSemanticState()
    data object Failed : ExpressionSpeechConnectionSemanticState()
}
