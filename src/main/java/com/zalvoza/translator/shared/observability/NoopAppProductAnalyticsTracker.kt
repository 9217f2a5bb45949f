/*
 * Satisfies the product analytics interface while discarding every call: each method returns Unit
 * without reading its arguments, so connection, disconnection, scenario generation and history
 * playback events are dropped. Being a stateless object, one shared instance serves every caller.
 */
package com.zalvoza.translator.shared.observability

object NoopAppProductAnalyticsTracker : AppProductAnalyticsTracking {
    override fun trackDeviceConnectionSucceeded(deviceSerialNumber: String, scene: AppAnalyticsConnectionScene) = Unit
    override fun trackDeviceConnectionFailed(deviceSerialNumber: String?, scene: AppAnalyticsConnectionScene, failureStage: String) = Unit
    override fun trackDeviceDisconnected(deviceSerialNumber: String, mediaVolumePercent: Int?) = Unit
    override fun trackScenarioGenerationRequested(deviceSerialNumber: String, sourceMode: String) = Unit
    override fun trackScenarioGenerationFailed(deviceSerialNumber: String, sourceMode: String) = Unit
    override fun trackHistoryAudioPlayClicked(deviceSerialNumber: String, modeID: String) = Unit
}
