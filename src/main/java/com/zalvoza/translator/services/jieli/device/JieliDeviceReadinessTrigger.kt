/*
 * Labels for the occasions, from app launch to record and playback actions, that can prompt a
 * readiness check.
 */
package com.zalvoza.translator.services.jieli.device

enum class JieliDeviceReadinessTrigger {
    AppLaunch,
    ForegroundRefresh,
    BluetoothAclConnected,
    OnboardingRefresh,
    UserRetry,
    RecordAction,
    PlaybackAction,
    ScenarioPracticeEntry,
}
