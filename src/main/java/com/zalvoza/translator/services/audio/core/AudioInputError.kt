/*
 * Audio input errors; the one kind is a failed capture recovery carrying a message.
 */
package com.zalvoza.translator.services.audio.core

sealed class AudioInputError {
    data class CaptureRecoveryFailed(val message: String) : AudioInputError()
}
