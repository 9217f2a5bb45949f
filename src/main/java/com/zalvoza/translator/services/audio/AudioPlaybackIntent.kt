/*
 * Marks a request as manual or automatic; only finished automatic items wait for a continuation
 * delay.
 */
package com.zalvoza.translator.services.audio

enum class AudioPlaybackIntent {
    Manual,
    Automatic,
}
