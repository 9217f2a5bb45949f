/*
 * Holds an output device's type label together with its numeric id.
 */
package com.zalvoza.translator.services.audio.system

data class RoutedOutputDevice(
    val type: String,
    val id: Int,
)
