/*
 * Names the two primary speech actions, start and stop, visible only within this module.
 */
package com.zalvoza.translator.features.expression.shell.speech

internal enum class ExpressionSpeechPrimaryAction {
    Start,
    Stop,
}
