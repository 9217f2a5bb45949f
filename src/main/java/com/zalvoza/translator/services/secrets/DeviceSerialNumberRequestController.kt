/*
 * Asks the device for its serial number when the RCSP link reports ready, and puts that serial
 * into the shared logger context. Each ready event starts a bounded request loop unless a serial
 * has already arrived or a loop is active. handleDeviceSerialNumber records that a serial arrived
 * and stops the loop. resetDeviceSerialNumberRequestState clears that record so the next ready
 * event asks again. start must run first, and repeat calls do nothing.
 */
package com.zalvoza.translator.services.secrets

import com.zalvoza.translator.shared.observability.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class DeviceSerialNumberRequestController(
    private val requestSender: DeviceSerialNumberRequestSending,
    private val rcspReadyEvents: Flow<Unit>,
    private val scope: CoroutineScope,
    private val retryDelayMillis: Long = DEFAULT_DEVICE_SERIAL_NUMBER_REQUEST_RETRY_DELAY_MILLIS,
    private val maxRequestAttempts: Int = DEFAULT_DEVICE_SERIAL_NUMBER_REQUEST_MAX_ATTEMPTS,
) {
    /**
     * The loop checks this flag before each send, so a serial that arrives mid-loop stops further
     * requests.
     */
    private var hasReceivedDeviceSerialNumber = false
    private var rcspReadyJob: Job? = null
    private var requestRetryJob: Job? = null

    fun start() {
        if (rcspReadyJob != null) {
            return
        }
        rcspReadyJob = scope.launch {
            rcspReadyEvents.collect { startDeviceSerialNumberRequestRetriesIfNeeded() }
        }
    }

    /**
     * Blank input is ignored and leaves the retries running. The logger gets the untrimmed string.
     */
    fun handleDeviceSerialNumber(serialNumber: String) {
        val normalizedSerialNumber = serialNumber.trim()
        if (normalizedSerialNumber.isEmpty()) {
            return
        }

        hasReceivedDeviceSerialNumber = true
        requestRetryJob?.cancel()
        requestRetryJob = null
        AppLogger.shared.updateContext(serialNumber)
    }

    fun resetDeviceSerialNumberRequestState() {
        hasReceivedDeviceSerialNumber = false
        requestRetryJob?.cancel()
        requestRetryJob = null
        // Passing null removes the previous device's serial from the log context.
        AppLogger.shared.updateContext(null)
    }

    private fun startDeviceSerialNumberRequestRetriesIfNeeded() {
        if (hasReceivedDeviceSerialNumber) {
            return
        }
        if (requestRetryJob?.isActive == true) {
            return
        }

        requestRetryJob = scope.launch {
            // With the defaults there are at most 5 requests 500 ms apart, with no wait after the
            // last.
            repeat(maxRequestAttempts) { attemptIndex ->
                if (hasReceivedDeviceSerialNumber) {
                    return@launch
                }
                requestSender.requestDeviceSerialNumber()
                if (attemptIndex < maxRequestAttempts - 1) {
                    delay(retryDelayMillis)
                }
            }
        }
    }

    private companion object {
        const val DEFAULT_DEVICE_SERIAL_NUMBER_REQUEST_RETRY_DELAY_MILLIS = 500L
        const val DEFAULT_DEVICE_SERIAL_NUMBER_REQUEST_MAX_ATTEMPTS = 5
    }
}
