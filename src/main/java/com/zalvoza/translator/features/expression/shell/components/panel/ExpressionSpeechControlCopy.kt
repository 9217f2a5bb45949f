/*
 * Prompt strings chosen by recognition state when no transcript is present.
 */
package com.zalvoza.translator.features.expression.shell.components.panel

data class ExpressionSpeechControlCopy(
    val idlePrompt: String,
    val listeningPrompt: String,
    val startingPrompt: String,
    val stoppingPrompt: String,
)
