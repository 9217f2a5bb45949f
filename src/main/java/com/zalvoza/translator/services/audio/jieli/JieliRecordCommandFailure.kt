/*
 * Separates a plain record-command failure from a device that is already recording.
 */
package com.zalvoza.translator.services.audio.jieli

internal enum class JieliRecordCommandFailure {
    CommandFailed,
    AlreadyRecording
}
