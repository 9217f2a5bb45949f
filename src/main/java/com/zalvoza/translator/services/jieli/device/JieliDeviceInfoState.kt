/*
 * Models a device-information lookup as unknown, holding a JieliDeviceInfo, or failed with a
 * message.
 */
package com.zalvoza.translator.services.jieli.device

sealed class JieliDeviceInfoState {
    data object Unknown : JieliDeviceInfoState()
    data class Available(val info: JieliDeviceInfo) : JieliDeviceInfoState()
    data class Failed(val message: String) : JieliDeviceInfoState()
}
