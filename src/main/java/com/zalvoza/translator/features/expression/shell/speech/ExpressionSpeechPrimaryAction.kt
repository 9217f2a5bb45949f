package com.zalvoza.translator.features.expression.shell.speech

/**
 * Private, so only code in this file can refer to it.
 */
private enum class ExpressionSpeechPrimaryAction {
    Start,
    Stop,
}
