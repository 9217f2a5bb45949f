/*
 * Turns custom RCSP commands from the device into JieliDeviceEvent values, or null for anything
 * unrecognised. Variable-length frames carrying a Base64 secret key or a serial number are tried
 * first. After that, only exact four-byte frames are read, first as a battery report and then as a
 * mode action. All three prefixed frame kinds share the first two header bytes and differ only in
 * the third byte.
 */
package com.zalvoza.translator.services.jieli.device

import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.command.custom.CustomCmd
import java.util.Base64

internal object DeviceModeCommandParser {
    private const val MODE_HEADER_0 = 0xFF
    private const val MODE_HEADER_1 = 0xF7
    private const val MODE_GROUP = 0xF1
    private const val DEVICE_SECRET_PREFIX = 0xFE
    private const val DEVICE_SERIAL_NUMBER = 0xF0
    private const val BATTERY_HEADER_0 = 0xFF
    private const val BATTERY_HEADER_1 = 0xFF
    private const val REALTIME_TRANSLATION_START = 0x10
    private const val GRAMMAR_CORRECTION_START = 0x11
    private const val REALTIME_TRANSLATION_STOP = 0x12
    private const val GRAMMAR_CORRECTION_STOP = 0x13
    private const val SWITCH_TO_REALTIME_TRANSLATION = 0x14
    private const val SWITCH_TO_GRAMMAR_CORRECTION = 0x15
    private const val SCENARIO_PRACTICE_START = 0x16
    private const val SCENARIO_PRACTICE_STOP = 0x17
    private const val COMMAND_SIZE = 4
    private const val BATTERY_NOT_CHARGING = 0x00
    private const val BATTERY_CHARGING = 0x01
    private const val DEVICE_SECRET_PREFIX_SIZE = 3
    private const val DEVICE_SERIAL_NUMBER_PREFIX_SIZE = 3
    private const val NO_DEVICE_SERIAL_NUMBER_DATA = "NO_SN_DATA"

    /**
     * Anything other than a CustomCmd with a non-null parameter payload yields null.
     */
    fun parse(command: CommandBase<*, *>?): JieliDeviceEvent? {
        val customCmd = command as? CustomCmd ?: return null
        val data = customCmd.param?.data ?: return null
        if (data.size < COMMAND_SIZE) {
            return null
        }
        // These two checks come before the exact-size check because their payloads run past four
        // bytes; if either one fails, parsing falls through to the fixed-size frames.
        parseDeviceSecret(data)?.let { return it }
        parseDeviceSerialNumber(data)?.let { return it }
        if (data.size != COMMAND_SIZE) {
            return null
        }
        // The battery header differs from the mode header in its second byte, so the two frame
        // kinds cannot both match the same data.
        parseBatteryState(data)?.let { return it }
        if (
            data[0].toUnsignedInt() != MODE_HEADER_0 ||
            data[1].toUnsignedInt() != MODE_HEADER_1 ||
            data[2].toUnsignedInt() != MODE_GROUP
        ) {
            return null
        }
        // For example, FF F7 F1 12 maps to the realtime translation stop event; an unknown fourth
        // byte gives null.
        return parseModeAction(data[3].toUnsignedInt())
    }

    private fun parseDeviceSecret(data: ByteArray): JieliDeviceEvent.DeviceSecretKeyReceived? {
        return parsePrefixedDeviceSecret(data)?.let { secretKey ->
            JieliDeviceEvent.DeviceSecretKeyReceived(base64Key = secretKey)
        }
    }

    /**
     * The key is the text after the three prefix bytes; it needs at least one byte of it.
     */
    private fun parsePrefixedDeviceSecret(data: ByteArray): String? {
        if (
            data.size <= DEVICE_SECRET_PREFIX_SIZE ||
            data[0].toUnsignedInt() != MODE_HEADER_0 ||
            data[1].toUnsignedInt() != MODE_HEADER_1 ||
            data[2].toUnsignedInt() != DEVICE_SECRET_PREFIX
        ) {
            return null
        }
        val secretKey = data.copyOfRange(DEVICE_SECRET_PREFIX_SIZE, data.size)
            .decodeToString()
            .trim()
        // runCatching turns the exception for invalid Base64 into null, so a malformed key is
        // rejected instead of thrown.
        val decodedSecret = runCatching { Base64.getDecoder().decode(secretKey) }.getOrNull()
        // The trimmed Base64 text is returned, not the decoded bytes, and only if it decodes to
        // exactly 32 bytes.
        return secretKey.takeIf { it.isNotEmpty() && decodedSecret?.size == 32 }
    }

    private fun parseDeviceSerialNumber(data: ByteArray): JieliDeviceEvent.DeviceSerialNumberReceived? {
        return parsePrefixedDeviceSerialNumber(data)?.let { serialNumber ->
            JieliDeviceEvent.DeviceSerialNumberReceived(serialNumber = serialNumber)
        }
    }

    private fun parsePrefixedDeviceSerialNumber(data: ByteArray): String? {
        if (
            data.size <= DEVICE_SERIAL_NUMBER_PREFIX_SIZE ||
            data[0].toUnsignedInt() != MODE_HEADER_0 ||
            data[1].toUnsignedInt() != MODE_HEADER_1 ||
            data[2].toUnsignedInt() != DEVICE_SERIAL_NUMBER
        ) {
            return null
        }
        // The trimmed text is returned only if it is not empty and is not the
        // NO_DEVICE_SERIAL_NUMBER_DATA marker.
        return data.copyOfRange(DEVICE_SERIAL_NUMBER_PREFIX_SIZE, data.size)
            .decodeToString()
            .trim()
            .takeIf { it.isNotEmpty() && it != NO_DEVICE_SERIAL_NUMBER_DATA }
    }

    private fun parseModeAction(action: Int): JieliDeviceEvent? {
        return when (action) {
            REALTIME_TRANSLATION_START -> JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart()
            GRAMMAR_CORRECTION_START -> JieliDeviceEvent.DeviceRequestedGrammarCorrectionStart()
            REALTIME_TRANSLATION_STOP -> JieliDeviceEvent.DeviceRequestedRealtimeTranslationStop
            GRAMMAR_CORRECTION_STOP -> JieliDeviceEvent.DeviceRequestedGrammarCorrectionStop
            SWITCH_TO_REALTIME_TRANSLATION -> JieliDeviceEvent.DeviceRequestedSwitchToRealtimeTranslation()
            SWITCH_TO_GRAMMAR_CORRECTION -> JieliDeviceEvent.DeviceRequestedSwitchToGrammarCorrection()
            SCENARIO_PRACTICE_START -> JieliDeviceEvent.DeviceRequestedScenarioPracticeStart
            SCENARIO_PRACTICE_STOP -> JieliDeviceEvent.DeviceRequestedScenarioPracticeStop
            else -> null
        }
    }

    /**
     * Layout: two header bytes, then a charging flag, then the percentage; for example FF FF 01 55
     * means 85 percent and charging.
     */
    private fun parseBatteryState(data: ByteArray): JieliDeviceEvent.DeviceBatteryStateChanged? {
        if (
            data[0].toUnsignedInt() != BATTERY_HEADER_0 ||
            data[1].toUnsignedInt() != BATTERY_HEADER_1
        ) {
            return null
        }

        // Any flag value other than the two known values rejects the whole frame.
        val isCharging = when (data[2].toUnsignedInt()) {
            BATTERY_NOT_CHARGING -> false
            BATTERY_CHARGING -> true
            else -> return null
        }
        // The percentage is the unsigned last byte, so it falls in 0..255; values above 100, such
        // as 0x65 (101), make the method return null.
        val batteryPercentage = data[3].toUnsignedInt()
        return JieliDeviceEvent.DeviceBatteryStateChanged(
            percent = batteryPercentage,
            isCharging = isCharging,
        ).takeIf { batteryPercentage in 0..100 }
    }

    /**
     * Masking with 0xFF maps a negative byte such as -1 to 255, so comparisons with the hex
     * constants work.
     */
    private fun Byte.toUnsignedInt(): Int = toInt() and 0xFF
}
