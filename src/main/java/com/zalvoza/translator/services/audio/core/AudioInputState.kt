/*
 * Recording lifecycle states of an audio input; only Failed carries data, a message.
 */
package com.zalvoza.translator.services.audio.core

sealed class AudioInputState {
    data object Idle : AudioInputState()
    data object Starting : AudioInputState()
    data object Running : AudioInputState()
    data object Cleaning : AudioInputState()
    data class Failed(val message: String) : AudioInputState()
}
