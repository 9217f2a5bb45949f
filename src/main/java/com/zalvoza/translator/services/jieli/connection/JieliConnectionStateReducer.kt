/*
 * Computes the next connection state from the current state and an event, without side effects.
 * Events aimed at a different device are ignored. Devices are matched by their discovered address
 * or their route address, so an event and a state agree when any pairing of those addresses is
 * equal. Events that don't apply return the current state unchanged rather than raising an error.
 * Only an RCSP init result of zero builds a session and reaches RcspReady.
 */
package com.zalvoza.translator.services.jieli.connection

class JieliConnectionStateReducer {
    fun reduce(current: JieliConnectionState, event: JieliConnectionEvent): JieliConnectionState {
        return when (event) {
            // A scan never interrupts a pending or active connection; from an idle or failed state
            // it moves to Scanning.
            JieliConnectionEvent.ScanStarted,
            JieliConnectionEvent.RecoveryScanStarted -> when (current) {
                is JieliConnectionState.Connecting,
                is JieliConnectionState.Connected,
                is JieliConnectionState.RcspReady -> current
                JieliConnectionState.Disconnected,
                JieliConnectionState.Scanning,
                is JieliConnectionState.Failed -> JieliConnectionState.Scanning
            }

            // Stopping a scan returns to Disconnected only while still scanning, so a connection
            // begun during the scan is kept.
            JieliConnectionEvent.ScanStopped -> when (current) {
                JieliConnectionState.Scanning -> JieliConnectionState.Disconnected
                else -> current
            }

            is JieliConnectionEvent.Disconnected -> {
                // A disconnect with no device applies to any state; one naming a device applies
                // only when that device matches, so Scanning, which matches nothing, stays put.
                if (event.device == null || current.matches(event.device)) {
                    JieliConnectionState.Disconnected
                } else {
                    current
                }
            }

            is JieliConnectionEvent.ConnectionStarted -> {
                // A connection may start from an idle or failed state or restart for the same
                // device, but a ready session is never replaced.
                if (current.canStartConnection(event.device)) {
                    JieliConnectionState.Connecting(event.device)
                } else {
                    current
                }
            }

            is JieliConnectionEvent.BluetoothConnected -> {
                // Only a device already Connecting or Connected moves to Connected, and a ready
                // session is not downgraded.
                if (current.matches(event.device) && current !is JieliConnectionState.RcspReady) {
                    JieliConnectionState.Connected(event.device)
                } else {
                    current
                }
            }

            is JieliConnectionEvent.Failed -> {
                // A failure with no device applies to any state; one naming a device applies only
                // when it matches the current one.
                if (event.device == null || current.matches(event.device)) {
                    JieliConnectionState.Failed(
                        reason = event.reason,
                        message = event.message,
                        code = event.code
                    )
                } else {
                    current
                }
            }

            is JieliConnectionEvent.RcspInitialized -> {
                // Init results arriving in Disconnected, Scanning or Failed are dropped because
                // matches is false there.
                if (!current.matches(event.device)) {
                    current
                } else if (event.resultCode == RCSP_INIT_SUCCESS) {
                    JieliConnectionState.RcspReady(
                        JieliDeviceSession(
                            name = event.device.name,
                            address = event.device.address,
                            device = event.rcspDevice ?: event.device.device,
                            initialIsCharging = event.device.initialIsCharging
                        )
                    )
                } else {
                    JieliConnectionState.Failed(
                        reason = JieliConnectionFailureReason.RcspInitFailed,
                        message = "杰理设备 RCSP 初始化失败: ${event.resultCode}",
                        code = event.resultCode
                    )
                }
            }
        }
    }

    private fun JieliConnectionState.canAcceptRcspInit(device: JieliDiscoveredDevice): Boolean =
        when (this) {
            JieliConnectionState.Scanning -> true
            JieliConnectionState.Disconnected,
            is JieliConnectionState.Failed -> false
            is JieliConnectionState.Connecting,
            is JieliConnectionState.Connected,
            is JieliConnectionState.RcspReady -> matches(device)
        }

    private fun JieliConnectionState.canStartConnection(device: JieliDiscoveredDevice): Boolean =
        when (this) {
            JieliConnectionState.Disconnected,
            JieliConnectionState.Scanning,
            is JieliConnectionState.Failed -> true
            is JieliConnectionState.Connecting,
            is JieliConnectionState.Connected -> matches(device)
            is JieliConnectionState.RcspReady -> false
        }

    /**
     * Disconnected, Scanning and Failed hold no device, so they match nothing.
     */
    private fun JieliConnectionState.matches(device: JieliDiscoveredDevice): Boolean =
        when (this) {
            is JieliConnectionState.Connecting -> this.device.matches(device)
            is JieliConnectionState.Connected -> this.device.matches(device)
            is JieliConnectionState.RcspReady -> session.matches(device)
            JieliConnectionState.Disconnected,
            JieliConnectionState.Scanning,
            is JieliConnectionState.Failed -> false
        }

    /**
     * Checks all four address pairings, so the result is the same in either direction; for
     * example, address A with route B matches another device whose own address is B.
     */
    private fun JieliDiscoveredDevice.matches(other: JieliDiscoveredDevice): Boolean =
        address == other.address ||
            route.address == other.route.address ||
            address == other.route.address ||
            route.address == other.address

    /**
     * A session stores one address, which is compared with both the device's address and its route
     * address.
     */
    private fun JieliDeviceSession.matches(device: JieliDiscoveredDevice): Boolean =
        address == device.address || address == device.route.address

    companion object {
        /**
         * The only init result code treated as success.
         */
        const val RCSP_INIT_SUCCESS = 0
    }
}
