package com.zalvoza.translator.services.jieli.device

/**
 * True only for the start and switch requests of translation and correction; stops, scenario
 * practice, battery, secret and serial events are false. With no else branch, a new event type
 * will not compile until it is put on one side.
 */
internal val JieliDeviceEvent.requiresDeferredResponse: Boolean
    get() = when (this) {
        is JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart,
        is JieliDeviceEvent.DeviceRequestedGrammarCorrectionStart,
        is JieliDeviceEvent.DeviceRequestedSwitchToRealtimeTranslation,
        is JieliDeviceEvent.DeviceRequestedSwitchToGrammarCorrection -> true

        JieliDeviceEvent.DeviceRequestedRealtimeTranslationStop,
        JieliDeviceEvent.DeviceRequestedGrammarCorrectionStop,
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStart,
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStop,
        is JieliDeviceEvent.DeviceBatteryStateChanged,
        is JieliDeviceEvent.DeviceSecretKeyReceived,
        is JieliDeviceEvent.DeviceSerialNumberReceived -> false
    }

/**
 * Bytes are space-separated in order; for example bytes 0xFF and 0x0A give "FF 0A", and an empty
 * array gives "".
 */
private fun ByteArray.toHexDescription(): String =
    joinToString(" ") { it.toHexDescription() }

/**
 * The 0xFF mask keeps negative bytes from printing with a sign; -1 becomes "ff", then "FF". The
 * padding turns 10 into "0A".
 */
private fun Byte.toHexDescription(): String =
    toInt()
        .and(0xFF)
        .toString(radix = 16)
        .uppercase()
        .padStart(length = 2, padChar = '0')

/**
 * Gives one fixed label per event. With no else branch, every new event type needs its own label.
 */
val JieliDeviceEvent.commandType: String
    get() = when (this) {
        is JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart -> "realtime_translation_start"
        JieliDeviceEvent.DeviceRequestedRealtimeTranslationStop -> "realtime_translation_stop"
        is JieliDeviceEvent.DeviceRequestedGrammarCorrectionStart -> "grammar_correction_start"
        JieliDeviceEvent.DeviceRequestedGrammarCorrectionStop -> "grammar_correction_stop"
        is JieliDeviceEvent.DeviceRequestedSwitchToRealtimeTranslation -> "switch_to_realtime_translation"
        is JieliDeviceEvent.DeviceRequestedSwitchToGrammarCorrection -> "switch_to_grammar_correction"
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStart -> "scenario_practice_start"
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStop -> "scenario_practice_stop"
        is JieliDeviceEvent.DeviceBatteryStateChanged -> "battery_state"
        is JieliDeviceEvent.DeviceSecretKeyReceived -> "device_secret"
        is JieliDeviceEvent.DeviceSerialNumberReceived -> "device_serial_number"
    }
