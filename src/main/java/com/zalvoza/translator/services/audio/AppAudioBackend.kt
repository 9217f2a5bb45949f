/*
 * Names the two audio backends as enum constants: System and Jieli.
 */
package com.zalvoza.translator.services.audio

enum class AppAudioBackend {
    System,
    Jieli,
}
