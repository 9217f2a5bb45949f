/*
 * Names each output target with a playback-target label and a device-kind label, both written into
 * log fields.
 */
package com.zalvoza.translator.services.audio

enum class AppAudioPlaybackTarget(
    val playbackTarget: String,
    val deviceKind: String,
) {
    SystemRoute("system_route", "system"),
    LocalSpeaker("local_speaker", "speaker"),
    JieliDevice("jieli_device", "jieli"),
    BluetoothDevice("bluetooth_device", "bluetooth"),
}
