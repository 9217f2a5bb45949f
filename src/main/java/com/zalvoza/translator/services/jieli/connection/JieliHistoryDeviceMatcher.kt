/*
 * Finds the first history entry whose address matches a scanned address. It uses supplied
 * functions to read the history, get each entry's address and compare addresses.
 */
package com.zalvoza.translator.services.jieli.connection

internal class JieliHistoryDeviceMatcher<T : Any>(
    private val historyProvider: () -> List<T>,
    private val historyAddress: (T) -> String?,
    private val isMatch: (deviceAddress: String, scannedAddress: String) -> Boolean
) {
    fun match(scannedAddress: String): T? {
        return match(scannedAddress) { true }
    }

    fun match(scannedAddress: String, isEligible: (T) -> Boolean): T? {
        // Calls the provider on every match, so later history changes are seen.
        return historyProvider().firstOrNull { device ->
            val deviceAddress = historyAddress(device) ?: return@firstOrNull false
            isMatch(deviceAddress, scannedAddress) && isEligible(device)
        }
    }
}
