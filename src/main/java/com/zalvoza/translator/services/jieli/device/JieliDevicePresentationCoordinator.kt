/*
 * Merges scan-preflight status, connection state and the device coordinator's availability, info,
 * battery and serial-number flows into one UI-facing presentation state. The first five sources go
 * into an intermediate PresentationParts, which is then joined with the serial number in a second
 * combine step, because the typed combine overloads in kotlinx.coroutines take at most five flows.
 * Each combined emission is mapped through presentationState. Preflight status is not observed: it
 * is read from the provider at construction and again only when refreshPreflightStatus is called.
 * The result is shared eagerly in the given scope and seeded from the sources' current values, so
 * the first read already reflects them.
 */
package com.zalvoza.translator.services.jieli.device

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.services.jieli.connection.JieliDeviceSession
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class JieliDevicePresentationCoordinator(
    private val preflightStatusProvider: () -> JieliScanPreflightStatus,
    connectionStates: StateFlow<JieliConnectionState>,
    private val deviceCoordinator: JieliDeviceCoordinator,
    scope: CoroutineScope
) {
    /**
     * Holds the last preflight status read from the provider; changes to the underlying conditions
     * appear only after refreshPreflightStatus.
     */
    private val preflightStatus = MutableStateFlow(preflightStatusProvider())

    /**
     * Bundles the first five combined values so that a sixth flow can be joined in a second
     * combine step.
     */
    private data class PresentationParts(
        val preflightStatus: JieliScanPreflightStatus,
        val connectionState: JieliConnectionState,
        val availability: JieliDeviceAvailability,
        val deviceInfo: JieliDeviceInfoState,
        val batteryState: JieliDeviceBatteryState?
    )

    /**
     * Recomputed whenever any of the six sources emits; Eagerly starts collection in scope at
     * construction, whether or not anything subscribes.
     */
    val state: StateFlow<JieliDevicePresentationState> = combine(
        preflightStatus,
        connectionStates,
        deviceCoordinator.availability,
        deviceCoordinator.deviceInfo,
        deviceCoordinator.batteryState
    ) { status, connectionState, availability, deviceInfo, batteryState ->
        PresentationParts(status, connectionState, availability, deviceInfo, batteryState)
    }
        .combine(deviceCoordinator.serialNumber) { parts, serialNumber ->
            presentationState(
                preflightStatus = parts.preflightStatus,
                connectionState = parts.connectionState,
                availability = parts.availability,
                deviceInfo = parts.deviceInfo,
                batteryState = parts.batteryState,
                serialNumber = serialNumber
            )
        }
        .stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = presentationState(
                preflightStatus = preflightStatus.value,
                connectionState = connectionStates.value,
                availability = deviceCoordinator.availability.value,
                deviceInfo = deviceCoordinator.deviceInfo.value,
                batteryState = deviceCoordinator.batteryState.value,
                serialNumber = deviceCoordinator.serialNumber.value
            )
        )

    /**
     * Device events are passed straight through and are never folded into the presentation state.
     */
    val events: SharedFlow<JieliDeviceEvent> = deviceCoordinator.deviceEvents

    fun refreshPreflightStatus() {
        // Assigning an equal status emits nothing, since StateFlow ignores equal values, so the
        // state is recomputed only when the polled status actually changes.
        preflightStatus.value = preflightStatusProvider()
    }

    /**
     * Branch order matters: an unmet preflight requirement wins over everything, then a failed
     * connection, then the normal availability mapping. Device info is built in every branch, so
     * the UI can still show a known device while asking for a permission.
     */
    private fun presentationState(
        preflightStatus: JieliScanPreflightStatus,
        connectionState: JieliConnectionState,
        availability: JieliDeviceAvailability,
        deviceInfo: JieliDeviceInfoState,
        batteryState: JieliDeviceBatteryState?,
        serialNumber: String?
    ): JieliDevicePresentationState {
        val requirement = preflightStatus.requirement()
        if (requirement != null) {
            return JieliDevicePresentationState(
                preflightStatus = preflightStatus,
                requirement = requirement,
                availability = JieliDevicePresentationAvailability.NeedsAction,
                device = presentationInfo(availability, deviceInfo, batteryState, serialNumber),
                canRetry = true
            )
        }

        // A connection failure is reported only once preflight is satisfied; for example,
        // BluetoothDisabled together with a Failed connection yields NeedsAction, not Failed.
        if (connectionState is JieliConnectionState.Failed) {
            return JieliDevicePresentationState(
                preflightStatus = preflightStatus,
                availability = JieliDevicePresentationAvailability.Failed,
                device = presentationInfo(availability, deviceInfo, batteryState, serialNumber),
                failureReason = connectionState.reason,
                failureMessage = connectionState.message,
                canRetry = true
            )
        }

        // Retry is offered here only when availability is Unavailable; Connected, Connecting or
        // any other availability gives canRetry false.
        return JieliDevicePresentationState(
            preflightStatus = preflightStatus,
            availability = presentationAvailability(connectionState, availability),
            device = presentationInfo(availability, deviceInfo, batteryState, serialNumber),
            canRetry = availability == JieliDeviceAvailability.Unavailable
        )
    }

    private fun presentationAvailability(
        connectionState: JieliConnectionState,
        availability: JieliDeviceAvailability
    ): JieliDevicePresentationAvailability {
        // Connection state is checked before device availability, so Scanning is reported even
        // while availability is Connected.
        return when {
            connectionState == JieliConnectionState.Scanning -> JieliDevicePresentationAvailability.Scanning
            connectionState is JieliConnectionState.Failed -> JieliDevicePresentationAvailability.Failed
            availability is JieliDeviceAvailability.Connected -> JieliDevicePresentationAvailability.Connected
            availability == JieliDeviceAvailability.Connecting -> JieliDevicePresentationAvailability.Connecting
            else -> JieliDevicePresentationAvailability.Unavailable
        }
    }

    private fun presentationInfo(
        availability: JieliDeviceAvailability,
        deviceInfo: JieliDeviceInfoState,
        batteryState: JieliDeviceBatteryState?,
        serialNumber: String?
    ): JieliDevicePresentationInfo? {
        return when (deviceInfo) {
            is JieliDeviceInfoState.Available -> {
                JieliDevicePresentationInfo(
                    name = deviceInfo.info.name,
                    address = deviceInfo.info.address,
                    firmwareVersion = deviceInfo.info.firmwareVersion,
                    serialNumber = serialNumber ?: deviceInfo.info.serialNumber,
                    batteryState = batteryState
                )
            }

            JieliDeviceInfoState.Unknown,
            is JieliDeviceInfoState.Failed -> {
                // Without device info, fall back to the connected session's name and address.
                val session = (availability as? JieliDeviceAvailability.Connected)?.session
                // Yields null when info is unknown or failed and no session is connected, leaving
                // the presentation without device details.
                session?.toPresentationInfo(batteryState = batteryState, serialNumber = serialNumber)
            }
        }
    }

    private fun JieliDeviceSession.toPresentationInfo(
        batteryState: JieliDeviceBatteryState?,
        serialNumber: String?
    ): JieliDevicePresentationInfo {
        // The firmware version stays null because a session supplies only a name and an address.
        return JieliDevicePresentationInfo(
            name = name,
            address = address,
            serialNumber = serialNumber,
            batteryState = batteryState
        )
    }

    /**
     * Maps each status that needs user action to a requirement; Ready and ScanStartFailed map to
     * null, so a scan-start failure never produces NeedsAction.
     */
    private fun JieliScanPreflightStatus.requirement(): JieliDeviceRequirement? {
        return when (this) {
            JieliScanPreflightStatus.MissingBluetoothPermission -> JieliDeviceRequirement.BluetoothPermission
            JieliScanPreflightStatus.MissingLocationPermission -> JieliDeviceRequirement.LocationPermission
            JieliScanPreflightStatus.BluetoothDisabled -> JieliDeviceRequirement.BluetoothEnabled
            JieliScanPreflightStatus.LocationServiceDisabled -> JieliDeviceRequirement.LocationServiceEnabled
            JieliScanPreflightStatus.Ready,
            JieliScanPreflightStatus.ScanStartFailed -> null
        }
    }
}
