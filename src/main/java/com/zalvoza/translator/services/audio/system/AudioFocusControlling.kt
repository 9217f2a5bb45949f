package com.zalvoza.translator.services.audio.system

interface AudioFocusControlling {
    /**
     * True when focus was granted.
     */
    fun requestPlaybackFocus(): Boolean

    fun abandonFocus()
}
