/*
 * Shared helpers for the recognition lifecycle. Two functions log device commands and replies
 * through the shared logger, with diagnostics fields built by JieliGateDiagnostics. Predicates on
 * RecognitionSessionState sort states into running, activation in progress, and failed. A final
 * property maps each mode kind to a stable analytics ID.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.services.jieli.JieliGateDiagnostics
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * The command string fills both commandType and commandName. hasReadySession is always reported as
 * false. The mode's raw value is attached as an extra field.
 */
internal fun logDeviceCommandPrepare(command: String, mode: AppRecognitionMode) {
    AppLogger.shared.log(
        event = AppLogEvent(
            domain = AppLogDomain.Recognition,
            level = AppLogLevel.Info,
            name = "发送设备命令",
            message = "向设备发送识别生命周期命令",
            fields = JieliGateDiagnostics.commandFields(
                stage = "command_prepare",
                result = "passed",
                reasonCode = "command_prepare_passed",
                trigger = "recognitionLifecycle",
                commandType = command,
                commandName = command,
                commandDirection = "send",
                hasReadySession = false,
                extra = listOf(AppLogField.string("识别模式", mode.rawValue)),
            ),
        ),
    )
}

/**
 * The result stays "passed" because this logs the reply request; success or failure shows in
 * level, name and response result.
 */
internal fun logDeviceReplyRequested(
    result: AppRecognitionDeviceResponseResult,
    mode: AppRecognitionMode,
    passed: Boolean,
) {
    // payloadLength is fixed at 1 for both success and failure replies. hasReadySession is fixed
    // at false, as in the command log.
    AppLogger.shared.log(
        event = AppLogEvent(
            domain = AppLogDomain.Recognition,
            level = if (passed) AppLogLevel.Info else AppLogLevel.Warning,
            name = if (passed) "发送设备成功回包" else "发送设备失败回包",
            message = if (passed) "向设备发送识别成功回包" else "向设备发送识别失败回包",
            fields = JieliGateDiagnostics.commandFields(
                stage = "command_reply",
                result = "passed",
                reasonCode = "command_reply_requested",
                trigger = "recognitionLifecycle",
                commandDirection = "reply",
                payloadLength = 1,
                hasReadySession = false,
                responseResult = result.name,
                extra = listOf(AppLogField.string("识别模式", mode.rawValue)),
            ),
        ),
    )
}

internal val RecognitionSessionState.isAppRecognitionRunning: Boolean
    get() = this is RecognitionSessionState.Running

/**
 * Only Cleaning and Starting count as activation in progress; Running, Failed and Idle do not.
 */
internal val RecognitionSessionState.isAppRecognitionActivationProgressState: Boolean
    get() = this is RecognitionSessionState.Cleaning ||
        this is RecognitionSessionState.Starting

/**
 * Failed always counts as a start failure. Idle counts only when it follows an activation state:
 * Starting to Idle is a failure, while Running to Idle is not.
 */
internal fun RecognitionSessionState.isAppRecognitionStartFailure(
    previousState: RecognitionSessionState,
): Boolean = this is RecognitionSessionState.Failed ||
    (this == RecognitionSessionState.Idle && previousState.isAppRecognitionActivationProgressState)

/**
 * Running and Starting never count as failures, and Failed always does. Any other state, such as
 * Idle or Cleaning, returns didStart, so landing in Idle after a successful start is reported as a
 * failure.
 */
internal fun RecognitionSessionState.isAppRecognitionActivationFailureState(
    didStart: Boolean,
): Boolean = when (this) {
    is RecognitionSessionState.Running,
    is RecognitionSessionState.Starting,
    -> false
    is RecognitionSessionState.Failed -> true
    else -> didStart
}

/**
 * The when is exhaustive over AppRecognitionModeKind, so adding a kind will not compile until it
 * gets an ID here.
 */
internal val AppRecognitionMode.analyticsModeID: String
    get() = when (kind) {
        AppRecognitionModeKind.Translation -> "translation"
        AppRecognitionModeKind.Correction -> "correction"
        AppRecognitionModeKind.ScenarioPractice -> "scenario_practice"
    }
