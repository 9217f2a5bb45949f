/*
 * Names two reasons a listening playback can stop: exiting or disconnecting.
 */
package com.zalvoza.translator.features.listen.reporting

enum class ListenPlaybackStopReason {
    Exited,
    Disconnected,
}
