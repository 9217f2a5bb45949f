/*
 * Lets an error carry its own playback failure diagnostics, or null for none.
 */
package com.zalvoza.translator.services.audio

interface AppAudioPlaybackFailureProviding {
    val playbackFailureDiagnostics: AppAudioPlaybackFailureDiagnostics?
}
