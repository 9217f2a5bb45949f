package com.zalvoza.translator.services.audio.system

/**
 * The app's side of the system audio session around playback. prepare comes before a player is
 * built, activate when it is about to sound, deactivate when it stops; discard drops a preparation
 * whose playback never started.
 */
interface AppAudioPlaybackSessionControlling {
    fun prepareForPlayback()
    fun activateForPlayback()
    fun deactivatePlaybackSession()
    fun discardPreparedPlayback()
}
