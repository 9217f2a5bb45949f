/*
 * Three-way device availability: unavailable, connecting, or connected, where only the connected
 * case carries a JieliDeviceSession.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.jieli.connection.JieliDeviceSession

sealed class JieliDeviceAvailability {
    data object Unavailable : JieliDeviceAvailability()
    data object Connecting : JieliDeviceAvailability()
    data class Connected(val session: JieliDeviceSession) : JieliDeviceAvailability()
}
