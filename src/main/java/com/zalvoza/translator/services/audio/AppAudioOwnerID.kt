/*
 * Wraps an owner string, and data-class equality treats two equal strings as the same owner.
 */
package com.zalvoza.translator.services.audio

data class AppAudioOwnerID(
    val rawValue: String,
)
