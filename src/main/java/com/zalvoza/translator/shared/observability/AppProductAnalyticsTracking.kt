package com.zalvoza.translator.shared.observability

/**
 * Every product event is keyed by the device serial number.
 */
interface AppProductAnalyticsTracking {
    fun trackDeviceConnectionSucceeded(
        deviceSerialNumber: String,
        scene: AppAnalyticsConnectionScene,
    )

    fun trackDeviceConnectionFailed(
        deviceSerialNumber: String?,
        scene: AppAnalyticsConnectionScene,
        failureStage: String,
    )

    fun trackDeviceDisconnected(
        deviceSerialNumber: String,
        mediaVolumePercent: Int?,
    )

    fun trackScenarioGenerationRequested(
        deviceSerialNumber: String,
        sourceMode: String,
    )

    fun trackScenarioGenerationFailed(
        deviceSerialNumber: String,
        sourceMode: String,
    )

    fun trackHistoryAudioPlayClicked(
        deviceSerialNumber: String,
        modeID: String,
    )

    // The media-volume prompt's events name no device serial number, which every event here is
    // keyed by, so this version's trackers record none of them.
    fun trackMediaVolumePromptShown(mediaVolumePercent: Int) = Unit

    fun trackMediaVolumePromptSettingsOpened(mediaVolumePercent: Int?) = Unit

    // The listen tab has no place in this version, so its events are recorded by no tracker here.
    fun trackListenEntered(deviceSerialNumber: String) = Unit

    fun trackListenPlaybackStarted(deviceSerialNumber: String) = Unit
}
