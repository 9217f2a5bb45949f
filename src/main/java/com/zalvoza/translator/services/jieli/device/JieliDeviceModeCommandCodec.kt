/*
 * Encodes app commands into four-byte frames for the device, where every non-empty frame starts
 * with the same three prefix bytes and ends with one command byte. Scenario-practice recognition
 * commands are matched directly, while other recognition commands go through their expression mode
 * intent into the second payload overload. The two request builders reuse the same prefix, and
 * payloadHexDescription renders any frame as spaced hex.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.features.expression.shell.ExpressionDeviceModeIntent
import com.zalvoza.translator.features.expression.shell.expressionDeviceModeIntent
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceCommand
import com.zalvoza.translator.services.recognition.StartScenarioPractice
import com.zalvoza.translator.services.recognition.StopScenarioPractice
import com.zalvoza.translator.services.recognition.ScenarioPracticePlaybackStarted
import com.zalvoza.translator.services.recognition.ScenarioPracticePlaybackStopped

object JieliDeviceModeCommandCodec {
    /**
     * Any other command is converted with expressionDeviceModeIntent() and encoded by the intent
     * overload; when that yields no intent the result is an empty array rather than null, so an
     * empty payload means the command has no device frame.
     */
    fun payload(command: AppRecognitionDeviceCommand): ByteArray =
        when (command) {
            AppRecognitionDeviceCommand.StartScenarioPractice ->
                byteArrayOf(
                    MODE_HEADER_0,
                    MODE_HEADER_1,
                    MODE_GROUP,
                    SCENARIO_PRACTICE_START,
                )

            AppRecognitionDeviceCommand.StopScenarioPractice ->
                byteArrayOf(
                    MODE_HEADER_0,
                    MODE_HEADER_1,
                    MODE_GROUP,
                    SCENARIO_PRACTICE_STOP,
                )

            AppRecognitionDeviceCommand.ScenarioPracticePlaybackStarted ->
                byteArrayOf(
                    MODE_HEADER_0,
                    MODE_HEADER_1,
                    MODE_GROUP,
                    SCENARIO_PRACTICE_PLAYBACK_STARTED,
                )

            AppRecognitionDeviceCommand.ScenarioPracticePlaybackStopped ->
                byteArrayOf(
                    MODE_HEADER_0,
                    MODE_HEADER_1,
                    MODE_GROUP,
                    SCENARIO_PRACTICE_PLAYBACK_STOPPED,
                )

            else -> command.expressionDeviceModeIntent()?.let(::payload) ?: ByteArray(0)
        }

    /**
     * This is a when expression with no else branch, so adding an ExpressionDeviceModeIntent stops
     * compilation until it gets a command byte here; each call returns a new four-byte array.
     */
    fun payload(intent: ExpressionDeviceModeIntent): ByteArray =
        when (intent) {
            ExpressionDeviceModeIntent.StartTranslation ->
                byteArrayOf(
                    MODE_HEADER_0,
                    MODE_HEADER_1,
                    MODE_GROUP,
                    REALTIME_TRANSLATION_START,
                )

            ExpressionDeviceModeIntent.StopTranslation ->
                byteArrayOf(
                    MODE_HEADER_0,
                    MODE_HEADER_1,
                    MODE_GROUP,
                    REALTIME_TRANSLATION_STOP,
                )

            ExpressionDeviceModeIntent.StartCorrection ->
                byteArrayOf(
                    MODE_HEADER_0,
                    MODE_HEADER_1,
                    MODE_GROUP,
                    GRAMMAR_CORRECTION_START,
                )

            ExpressionDeviceModeIntent.StopCorrection ->
                byteArrayOf(
                    MODE_HEADER_0,
                    MODE_HEADER_1,
                    MODE_GROUP,
                    GRAMMAR_CORRECTION_STOP,
                )

            ExpressionDeviceModeIntent.SwitchToTranslation ->
                byteArrayOf(
                    MODE_HEADER_0,
                    MODE_HEADER_1,
                    MODE_GROUP,
                    SWITCH_TO_REALTIME_TRANSLATION,
                )

            ExpressionDeviceModeIntent.SwitchToCorrection ->
                byteArrayOf(
                    MODE_HEADER_0,
                    MODE_HEADER_1,
                    MODE_GROUP,
                    SWITCH_TO_GRAMMAR_CORRECTION,
                )
        }

    /**
     * Uses the same prefix with the secret-request byte; it takes no input and never comes back
     * empty.
     */
    fun deviceSecretRequestPayload(): ByteArray =
        byteArrayOf(
            MODE_HEADER_0,
            MODE_HEADER_1,
            MODE_GROUP,
            DEVICE_SECRET_REQUEST,
        )

    fun deviceSerialNumberRequestPayload(): ByteArray =
        byteArrayOf(
            MODE_HEADER_0,
            MODE_HEADER_1,
            MODE_GROUP,
            DEVICE_SERIAL_NUMBER_REQUEST,
        )

    /**
     * Each byte becomes two uppercase hex digits joined by spaces, and negative bytes print
     * unsigned, so the StartTranslation frame reads FF F7 F1 10.
     */
    fun payloadHexDescription(payload: ByteArray): String =
        payload.joinToString(" ") { byte -> "%02X".format(byte) }

    /**
     * Values above 0x7F are out of range for a Byte literal, so they are written as Int and
     * narrowed with toByte(), which turns 0xFF into -1 with the same bit pattern.
     */
    private const val MODE_HEADER_0: Byte = 0xFF.toByte()
    private const val MODE_HEADER_1: Byte = 0xF7.toByte()
    private const val MODE_GROUP: Byte = 0xF1.toByte()

    /**
     * Both request codes share the prefix with the mode commands and are told apart from them only
     * by the final byte.
     */
    private const val DEVICE_SECRET_REQUEST: Byte = 0xFF.toByte()
    private const val DEVICE_SERIAL_NUMBER_REQUEST: Byte = 0xF0.toByte()
    /**
     * Mode codes are consecutive but interleaved, with both starts before both stops, so check
     * each constant rather than assuming pairs; each command needs its own value.
     */
    private const val REALTIME_TRANSLATION_START: Byte = 0x10
    private const val GRAMMAR_CORRECTION_START: Byte = 0x11
    private const val REALTIME_TRANSLATION_STOP: Byte = 0x12
    private const val GRAMMAR_CORRECTION_STOP: Byte = 0x13
    private const val SWITCH_TO_REALTIME_TRANSLATION: Byte = 0x14
    private const val SWITCH_TO_GRAMMAR_CORRECTION: Byte = 0x15
    private const val SCENARIO_PRACTICE_START: Byte = 0x16
    private const val SCENARIO_PRACTICE_STOP: Byte = 0x17
    private const val SCENARIO_PRACTICE_PLAYBACK_STARTED: Byte = 0x18
    private const val SCENARIO_PRACTICE_PLAYBACK_STOPPED: Byte = 0x19
}
