package com.zalvoza.translator.services.recognition

val AppRecognitionMode.Companion.Translation: AppRecognitionMode
    get() = AppRecognitionMode("translation")

val AppRecognitionMode.Companion.Correction: AppRecognitionMode
    get() = AppRecognitionMode("correction")

/**
 * The instance ID goes after a colon, so "a" gives "scenarioPractice:a".
 */
fun AppRecognitionMode.Companion.scenarioPractice(instanceID: String): AppRecognitionMode {
    return AppRecognitionMode("scenarioPractice:$instanceID")
}

/**
 * The when matches by equals against the two fixed modes. Every other mode, including any
 * scenarioPractice one, counts as ScenarioPractice.
 */
val AppRecognitionMode.kind: AppRecognitionModeKind
    get() {
        return when (this) {
            AppRecognitionMode.Translation -> AppRecognitionModeKind.Translation
            AppRecognitionMode.Correction -> AppRecognitionModeKind.Correction
            else -> AppRecognitionModeKind.ScenarioPractice
        }
    }

val AppRecognitionDeviceCommand.Companion.StartTranslation: AppRecognitionDeviceCommand
    get() = AppRecognitionDeviceCommand("startTranslation")

val AppRecognitionDeviceCommand.Companion.StopTranslation: AppRecognitionDeviceCommand
    get() = AppRecognitionDeviceCommand("stopTranslation")

val AppRecognitionDeviceCommand.Companion.StartCorrection: AppRecognitionDeviceCommand
    get() = AppRecognitionDeviceCommand("startCorrection")

val AppRecognitionDeviceCommand.Companion.StopCorrection: AppRecognitionDeviceCommand
    get() = AppRecognitionDeviceCommand("stopCorrection")

val AppRecognitionDeviceCommand.Companion.SwitchToTranslation: AppRecognitionDeviceCommand
    get() = AppRecognitionDeviceCommand("switchToTranslation")

val AppRecognitionDeviceCommand.Companion.SwitchToCorrection: AppRecognitionDeviceCommand
    get() = AppRecognitionDeviceCommand("switchToCorrection")

val AppRecognitionDeviceCommand.Companion.StartScenarioPractice: AppRecognitionDeviceCommand
    get() = AppRecognitionDeviceCommand("startScenarioPractice")

val AppRecognitionDeviceCommand.Companion.StopScenarioPractice: AppRecognitionDeviceCommand
    get() = AppRecognitionDeviceCommand("stopScenarioPractice")

val AppRecognitionDeviceCommand.Companion.ScenarioPracticePlaybackStarted: AppRecognitionDeviceCommand
    get() = AppRecognitionDeviceCommand("scenarioPracticePlaybackStarted")

val AppRecognitionDeviceCommand.Companion.ScenarioPracticePlaybackStopped: AppRecognitionDeviceCommand
    get() = AppRecognitionDeviceCommand("scenarioPracticePlaybackStopped")

/**
 * activationCommand takes (target, source), the reverse of switchSuppressesSourceStop. The
 * permission check parses as (source.kind to target.kind) !in set, because infix calls bind
 * tighter than !in. It skips asking only for Translation→Translation and Correction→Correction, so
 * ScenarioPractice→ScenarioPractice still asks.
 */
val AppRecognitionDeviceCommandPolicy.Companion.ExpressionAndScenarioPractice: AppRecognitionDeviceCommandPolicy
    get() = AppRecognitionDeviceCommandPolicy(
        activationCommand = { target, source ->
            when (source?.kind to target.kind) {
                (AppRecognitionModeKind.Correction to AppRecognitionModeKind.Translation) -> AppRecognitionDeviceCommand.SwitchToTranslation
                (AppRecognitionModeKind.Translation to AppRecognitionModeKind.Correction) -> AppRecognitionDeviceCommand.SwitchToCorrection
                else -> when (target.kind) {
                    // This branch runs when source is null, when both kinds match, or when either
                    // side is ScenarioPractice. For example, Translation→Translation gives
                    // StartTranslation, not a switch.
                    AppRecognitionModeKind.Translation -> AppRecognitionDeviceCommand.StartTranslation
                    AppRecognitionModeKind.Correction -> AppRecognitionDeviceCommand.StartCorrection
                    AppRecognitionModeKind.ScenarioPractice -> AppRecognitionDeviceCommand.StartScenarioPractice
                }
            }
        },
        stopCommand = { mode ->
            when (mode.kind) {
                // The stop command depends on the mode's kind alone, and a scenario's instance ID
                // plays no part.
                AppRecognitionModeKind.Translation -> AppRecognitionDeviceCommand.StopTranslation
                AppRecognitionModeKind.Correction -> AppRecognitionDeviceCommand.StopCorrection
                AppRecognitionModeKind.ScenarioPractice -> AppRecognitionDeviceCommand.StopScenarioPractice
            }
        },
        switchSuppressesSourceStop = { source, target ->
            source.kind to target.kind !in setOf(
                AppRecognitionModeKind.Translation to AppRecognitionModeKind.Translation,
                AppRecognitionModeKind.Correction to AppRecognitionModeKind.Correction,
            )
        },
    )
